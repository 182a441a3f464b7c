package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.per.EventoCronogramaPerDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoStatusDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoStatusExecucaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoTipoDesequilibrioDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PossibilidadeExitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.StatusAgenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class PleitoServiceImpl implements PleitoService {
	
	private Logger logger = LoggerFactory.getLogger(PleitoServiceImpl.class);
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private PleitoDAO pleitoDAO;
	@Autowired
	private PleitoRevisaoDAO pleitoRevisaoDAO;
	@Autowired
	private EventoCronogramaPerDAO eventoCronogramaPerDAO;
	@Autowired
	private StatusAgenciaDAO statusAgenciaDAO;
	@Autowired
	private PossibilidadeExitoDAO possibilidadeExitoDAO;
	@Autowired
	private PleitoStatusDAO statusPleitoDAO;
	@Autowired
	private PleitoStatusExecucaoDAO statusExecucaoPleitoDAO;
	@Autowired
	private PleitoTipoDesequilibrioDAO pleitoTipoDesequilibrioDAO;

	/**
	 * Validates only the identifying fields. Unlike the batch save, it does not require a type of
	 * cash flow and does not replace an existing event with the same key.
	 */
	@Override
	@Transactional
	public EventoCronogramaPer saveEventoCronograma(EventoCronogramaPer evento, Integer idUsuario) {
		
		if (evento == null)
			throw new BusinessException("Estrutura do Evento de Cronograma não informada.");
		if (evento.getIdEmpresa() == null)
			throw new BusinessException("Empresa do Evento Cronograma não informada.");
		if (evento.getIdRevisao() == null)
			throw new BusinessException("Revisão do Evento Cronograma não informada.");
		if (evento.getIdTipoEvento() == null)
			throw new BusinessException("Tipo do Evento Cronograma não informado.");
		if (evento.getItemPer() == null)
			throw new BusinessException("Item PER do Cronograma não informado.");
		
		return eventoCronogramaPerDAO.save(evento, idUsuario);
	}

	@Override
	@Transactional
	public Boolean saveEventosCronograma(List<EventoCronogramaPer> eventos, Integer idUsuario) {

		logger.debug("Salvando eventos do Cronograma...");
		
		EventoCronogramaPer eventoDB = null;
		
		// A null list fails with a NullPointerException before any check. The whole loop shares
		// one transaction, so an exception on a later event also undoes the events saved before
		// it.
		for (EventoCronogramaPer evento : eventos) {
		
			if (evento == null)
				throw new BusinessException("Estrutura do Evento de Cronograma não informada.");
			if (evento.getIdEmpresa() == null)
				throw new BusinessException("Empresa do Evento Cronograma não informada.");
			if (evento.getIdRevisao() == null)
				throw new BusinessException("Revisão do Evento Cronograma não informada.");
			if (evento.getIdTipoEvento() == null)
				throw new BusinessException("Tipo do Evento Cronograma não informado.");
			if (evento.getItemPer() == null)
				throw new BusinessException("Item PER do Cronograma não informado.");
			if (evento.getIdTipoFluxoCaixa() == null)
				throw new BusinessException("Tipo de fluxo de caixa não informado.");
			
			// A null year on any event is rejected inside this lookup, so the year is effectively
			// required here even though it is not checked above.
			eventoDB = this.getEventoCronogramaById(evento.getIdEmpresa(), evento.getIdRevisao(), 
					evento.getItemPer(), evento.getIdTipoEvento(), evento.getAnoEvento());
			
			if (eventoDB != null) {
				eventoCronogramaPerDAO.deleteCronogramaPer(eventoDB.getId());
			}
			
			eventoCronogramaPerDAO.save(evento, idUsuario);
		}
		
		return true;
	}

	@Override
	@Transactional
	public Boolean removeEventoCronograma(Integer idEvento) {
		
		// A missing event yields false rather than an exception.
		EventoCronogramaPer evento = this.getEventoCronogramaById(idEvento);
		
		if (evento != null) {
			try {
				return eventoCronogramaPerDAO.remove(evento);
			}
			catch (DataAccessException daoExc) {
				// Database errors reach callers as BusinessException carrying the original
				// message. The same translation is used by every delete and remove below.
				throw new BusinessException(daoExc.getMessage());
			}
		}
		
		return false;
	}

	@Override
	public List<EventoCronogramaPer> findEventosCronograma(Integer idEmpresa, Integer idRevisao, 
			Integer idTipoFluxoCaixa, Integer idTipoEvento, Boolean restrictRevisao) {
		
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return eventoCronogramaPerDAO.findAll(idEmpresa, idRevisao, idTipoFluxoCaixa, idTipoEvento, restrictRevisao);
	}

	/**
	 * Both ids are required; the next sequence number itself comes from the DAO.
	 */
	@Override
	public Integer getNextSeqArquivoHistorico(Integer idEmpresa, Integer idPleito) {
		
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		return pleitoDAO.getNextSeqArquivoHistorico(idEmpresa, idPleito);
	}

	@Override
	public Integer getNextSeqArquivo(Integer idEmpresa, Integer idPleito) {
		
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		// Uses getNextArquivo, a separate sequence from the history files above.
		return pleitoDAO.getNextArquivo(idEmpresa, idPleito);
	}
	
	@Override
	@Transactional
	public Integer updateRevisao(RevisaoPleito revisao, Integer idUsuario) throws BusinessException {

		if (revisao == null) {
			throw new BusinessException("Histórico não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		if (revisao.getDescricao() == null) {
			throw new BusinessException("Descrição da revisão não foi informada.");
		}
		// A revision whose id object is null fails here with a NullPointerException instead of a
		// BusinessException.
		if (revisao.getId().getIdPleito() == null) {
			throw new BusinessException("Id do Pleito na revisão não foi informado.");
		}
		if (revisao.getId().getIdEmpresa() == null) {
			throw new BusinessException("Id da Empresa na revisão não foi informado.");
		}
		if (revisao.getId().getRevisao() == null) {
			throw new BusinessException("Id da revisão  não foi informado.");
		}
		if (revisao.getExterno() == null) {
			throw new BusinessException("Indicador Externo não foi informado.");
		}
		
		return pleitoRevisaoDAO.updateRevisao(revisao, idUsuario);
	}

	@Override
	public EventoCronogramaPer getEventoCronogramaById(Integer idEmpresa, Integer idRevisao, String nroItemPer,
			Integer tipoEvento, Integer nroAno) {
		
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
		
		if (idRevisao == null)
			throw new BusinessException("Id da revisão não informado.");
		
		// An empty item PER is rejected just like a null one. The other keys are checked only for
		// null.
		if (nroItemPer == null || nroItemPer.isEmpty())
			throw new BusinessException("Item Per não informado.");
		
		if (tipoEvento == null)
			throw new BusinessException("Tipo do evento não informado.");
		
		if (nroAno == null)
			throw new BusinessException("Ano não informado.");
		
		return eventoCronogramaPerDAO.getByCronograma(idEmpresa, idRevisao, nroItemPer, tipoEvento, nroAno);
	}
	
	@Override
	public Boolean generateMail(Pleito pleito, Integer idUsuario, String evento, String conteudo, 
			Map<String, String> params, String ipExterno) {
		
		Email email = new Email();
		
		Empresa empresa 			= coreService.getEmpresaById(pleito.getId().getIdEmpresa());
		Usuario usuario 			= segurancaService.getUsuarioById(idUsuario);
		
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("pleito", pleito);
		tplData.put("usuario", usuario);
		tplData.put("sysDate", new Date(System.currentTimeMillis()));
		tplData.put("ipAddress", ipExterno);
		
		// Caller params are added after the standard keys, so a param named "evento", "pleito",
		// "usuario" or similar replaces that value in the template.
		if (params != null && params.size() > 0) {
			for (String key:params.keySet()) {
				tplData.put(key, params.get(key));
			}
		}
		
		// The content is rendered before the recipients are resolved. A null empresa from
		// getEmpresaById fails here.
		String emailContent = coreService.processTemplate(empresa.getId(), "pleitos.tpl" , tplData);
		
		Usuario userConcessao = null;
		Usuario userHolding   = null;
		
		if (pleito.getIdResponsavelConcessao() != null) {
			userConcessao = segurancaService.getUsuarioById(pleito.getIdResponsavelConcessao());
		}
		if (pleito.getIdResponsavelHolding() != null) {
			userHolding = segurancaService.getUsuarioById(pleito.getIdResponsavelHolding());
		}
		
		// The responsáveis of the concessão and the holding go in TO. Users registered for e-mail
		// type "P" who have a non-empty address go in CC. The same user can appear more than once,
		// because nothing removes duplicates.
		ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();
		
		if (userConcessao != null)
			destinatarios.add(new EmailDestinatario(empresa.getId(), userConcessao.getId(), TipoDestinatario.EMAIL_TO));
		
		if (userHolding != null)
			destinatarios.add(new EmailDestinatario(empresa.getId(), userHolding.getId(), TipoDestinatario.EMAIL_TO));
		
		List<UsuarioEmailEmpresa> usuarios = cadastroService.findUsuariosEmailByEmpresa(
				pleito.getId().getIdEmpresa(), "P");
		
		for (UsuarioEmailEmpresa usuarioEmp : usuarios) {
			Usuario userMail = usuarioEmp.getUsuario();
			
			// Users with a null or empty address are skipped for CC. The responsáveis are added
			// without that check.
			if (userMail != null && userMail.getEmail() != null && !userMail.getEmail().isEmpty()) {
				destinatarios.add(new EmailDestinatario(usuarioEmp.getId().getIdEmpresa(), 
						usuarioEmp.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
			}
		}
		
		// Only when no recipient was found does the e-mail go to the user who inserted the pleito.
		if (destinatarios.isEmpty())
			destinatarios.add(new EmailDestinatario(empresa.getId(), pleito.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
		
		email.setDestinatarios(destinatarios);
		
		email.setAssunto(evento);
		email.getId().setIdEmpresa(empresa.getId());
		
		email.setOrigem(TipoModulo.PLEITOS.getSigla());
		
		coreService.saveEmail(email, emailContent);
		
		return true;
	}

	@Override
	public void updatePleitoHistorico(Integer idPleito, Integer idEmpresa, Integer seqUltData, Boolean isExterno) {
		
		if (idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		// seqUltData and isExterno are passed to the DAO as given, even when null.
		pleitoDAO.updatePleitoHistorico(idPleito, idEmpresa, seqUltData, isExterno);
	}

	@Override
	public List<StatusAgencia> findStatusAgencia(String searchTxt) {
		return statusAgenciaDAO.findAll(searchTxt);
	}

	@Override
	public StatusAgencia getStatusAgenciaById(Integer idStatus) {
		
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusAgenciaDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public StatusAgencia saveStatusAgencia(StatusAgencia statusAgencia, Integer idUsuario) throws BusinessException {
		
		if (statusAgencia == null)
			throw new BusinessException("Estrutura do status de agência não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusAgenciaDAO.save(statusAgencia, idUsuario);
	}

	@Override
	@Transactional
	public void deleteStatusAgencia(Integer idStatus) throws BusinessException {
		
		// Looks up through the service getter, so a null id fails with "Identificador do status
		// não informado." before the not-found message. The other delete methods follow the same
		// pattern.
		StatusAgencia stsAgencia = this.getStatusAgenciaById(idStatus);
		
		if (stsAgencia == null)
			throw new BusinessException("Não foi encontrado esse status de agência para exclusão.");
		
		try {
			statusAgenciaDAO.delete(stsAgencia);
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PossibilidadeExito> findPossibilidades(String searchTxt, TipoPossibilidadeExito tipo) {
		return possibilidadeExitoDAO.findAll(searchTxt, tipo);
	}

	@Override
	public PossibilidadeExito getPossibilidadeById(Integer idPossibilidade) {
		
		if (idPossibilidade == null)
			throw new BusinessException("Identificador da possibilidade não foi informado.");
		
		return possibilidadeExitoDAO.getById(idPossibilidade);
	}

	@Override
	@Transactional
	public PossibilidadeExito savePossibilidade(PossibilidadeExito possibilidadeExito, Integer idUsuario)
			throws BusinessException {
		
		if (possibilidadeExito == null)
			throw new BusinessException("Estrutura de possbilidade não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return possibilidadeExitoDAO.save(possibilidadeExito, idUsuario);
	}

	@Override
	@Transactional
	public void deletePossibilidade(Integer idPossibilidade) throws BusinessException {
		
		PossibilidadeExito possibilidade = this.getPossibilidadeById(idPossibilidade);
		
		if (possibilidade == null)
			throw new BusinessException("Possibilidade para exclusão não foi encontrada.");
		
		try {
			possibilidadeExitoDAO.delete(possibilidade);
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}	
	} 

	@Override
	@Transactional
	public PleitoArquivo saveArquivo(PleitoArquivo arquivo, Integer idUsuario, String ipExterno) throws BusinessException {
		
		if (arquivo == null)
			throw new BusinessException("Arquivo à salvar não foi informado.");

		try {
			// The audit text uses the ids from the entity returned by the DAO, not from the
			// argument. idUsuario is not checked for null here.
			arquivo = pleitoDAO.saveArquivo(arquivo, idUsuario);
			
			segurancaService.registraAuditoria(arquivo.getId().getIdEmpresa(), 
										       "Incluir Arquivo, Pleito - " + arquivo.getId().getIdPleito(),
										       idUsuario, 
										       TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode(),
										       ipExterno);
			
			return arquivo;
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	@Transactional
	public Boolean removeArquivo(Integer idPleito, Integer idEmpresa, Integer seqArquivo, Integer idUsuario,
			String ipExterno) throws BusinessException {
		
		// A missing file is an error here, while removeEventoCronograma returns false in the same
		// case.
		PleitoArquivo arquivoPleito = this.getPleitoArquivoBySeq(idPleito, idEmpresa, seqArquivo);
		
		if (arquivoPleito == null)
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		
		try {
			pleitoDAO.deleteArquivo(arquivoPleito);
			
			// The row is deleted before the GED attachment. If removeAnexo returns false, the
			// method returns false without an exception, so the row deletion still commits and no
			// audit entry is written.
			if (gedService.removeAnexo(idEmpresa, arquivoPleito.getIdAnexo())) {
				
				// An audit entry is recorded only when both the row and the attachment were
				// removed.
				segurancaService.registraAuditoria(idEmpresa, 
											       "Remover Arquivo, Pleito - " + idPleito, 
											       idUsuario, 
											       TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(),
											       ipExterno);
				
				return true;
			}
			
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
		return false;
	}

	@Override
	public List<PleitoStatus> findStatusPleito(Integer idEmpresa, String search) {
		
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return statusPleitoDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoStatus getStatusPleitoById(Integer idStatus) {
		
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusPleitoDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public PleitoStatus saveStatusPleito(PleitoStatus status, Integer idUsuario) throws BusinessException {
		
		if (status == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusPleitoDAO.save(status, idUsuario);
	}

	@Override
	@Transactional
	public void deleteStatusExecucaoPleito(Integer idStatus) throws BusinessException {
		
		final PleitoStatusExecucao status = this.getStatusExecucaoPleitoById(idStatus);
		
		if (status == null)
			throw new BusinessException("Não foi encontrado o status da agência para exclusão.");
		
		try {
			statusExecucaoPleitoDAO.delete(status);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PleitoStatusExecucao> findStatusExecucaoPleito(Integer idEmpresa, String search) {
		
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return statusExecucaoPleitoDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoStatusExecucao getStatusExecucaoPleitoById(Integer idStatus) {
		
		if (idStatus == null)
			throw new BusinessException("Identificador do status não informado.");
		
		return statusExecucaoPleitoDAO.getById(idStatus);
	}

	@Override
	@Transactional
	public PleitoStatusExecucao saveStatusExecucaoPleito(PleitoStatusExecucao status, Integer idUsuario) throws BusinessException {
		
		if (status == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return statusExecucaoPleitoDAO.save(status, idUsuario);
	}
	
	@Override
	@Transactional
	public void deleteStatusPleito(Integer idStatus) throws BusinessException {
		
		final PleitoStatus status = this.getStatusPleitoById(idStatus);
		
		if (status == null)
			throw new BusinessException("Não foi encontrado o status da agência para exclusão.");
		
		try {
			statusPleitoDAO.delete(status);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PleitoTipoDesequilibrio> findTiposDesequilibrio(Integer idEmpresa, String search) {
		// idEmpresa is passed through unchecked, unlike the other company-scoped finders.
		return pleitoTipoDesequilibrioDAO.findAll(idEmpresa, search);
	}

	@Override
	public PleitoTipoDesequilibrio getTipoDesequilibrioById(Integer idTipo) {
		
		if (idTipo == null)
			throw new BusinessException("Identificador do tipo não informado.");
		
		return pleitoTipoDesequilibrioDAO.getById(idTipo);
	}

	@Override
	@Transactional
	public PleitoTipoDesequilibrio saveTipoDesequilibrio(PleitoTipoDesequilibrio tipo, Integer idUsuario)
			throws BusinessException {
		
		if (tipo == null)
			throw new BusinessException("Estrutura do status do pleito não foi informada.");
		
		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		
		return pleitoTipoDesequilibrioDAO.save(tipo, idUsuario);
	}

	@Override
	@Transactional
	public void deleteTipoDesequilibrio(Integer idTipo) throws BusinessException {
		
		PleitoTipoDesequilibrio tipo = this.getTipoDesequilibrioById(idTipo);
		
		if (tipo == null)
			throw new BusinessException("Não foi encontrado o tipo de desequilíbrio para exclusão.");
		
		try {
			pleitoTipoDesequilibrioDAO.delete(tipo);
		}
		catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
}
