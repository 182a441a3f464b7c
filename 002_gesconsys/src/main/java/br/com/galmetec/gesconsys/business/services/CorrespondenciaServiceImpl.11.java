package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
	private CorrespondenciaDAO correspondenciaDAO;
	
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	
	@Override
	@Transactional
	public Boolean updateStatusAprovacao(Integer idEmpresa, 
			Integer idCorrespondencia, 
			Integer statusCorresp, 
			TipoAprovacaoCorrespondencia tipoAprovacao, 
			Integer idResponsavel) {
		
		logger.debug("Atualizando status da Aprovação, ID={}, Emp={}", idCorrespondencia, idEmpresa);
		// With no status supplied, the status is read from the stored correspondence so that the
		// open-state check below still applies.
		if(statusCorresp == null) {
			Correspondencia corresp = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
			statusCorresp = corresp.getStatus();
		}
		
		exigirCorrespondenciaEmAberto(statusCorresp);
		
		// True only when the DAO reports at least one updated row.
		return (correspondenciaDAO.updateStatusAprovacao(idEmpresa, idCorrespondencia, tipoAprovacao, idResponsavel) > 0);
	}
	
	/**
	 * Throws when the status is NAO_PROTOCOLADO or ENCERRADO. The status must be non-null, since
	 * equals is called on it.
	 */
	private void exigirCorrespondenciaEmAberto(Integer statusCorresp) {
		if(statusCorresp.equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) 
				|| statusCorresp.equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em aberto para permitir esta ação.");
		}
	}

	@Override
	public Integer getStatusAprovacao(Integer idEmpresa, Integer idCorrespondencia) {
		return correspondenciaDAO.getStatusAprovacao(idEmpresa, idCorrespondencia);
	}

	@Override
	@Transactional
	public Boolean saveResponsavelResposta(Integer idEmpresa, Integer idCorrespondencia, Integer idAreaResposta,
			Integer idUsuarioResposta, Integer idUsuario) {
		
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// Both values null means removing the response responsible. That is refused once any
		// closing, protocol or minute data or any approval responsible exists.
		if(idAreaResposta == null && idUsuarioResposta == null) {
			List<CorrespondenciaResponsavel> responsaveis = correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
			if(responsaveis == null) 
				responsaveis = new ArrayList<CorrespondenciaResponsavel>();
			
			//se já houver aprovação...não poderá ser removido o responsável pela resposta.
			if(corresp.getDatHorEncerramento() != null 
					|| corresp.getDatHorEnvioProtocolo() != null 
					|| corresp.getNroMinuta() != null 
					|| corresp.getNroProtocolo() != null
					|| responsaveis.size() > 0 ) {
				throw new BusinessException("Responsável da resposta não pode ser removido, quando há aprovação informada.");
			}
		}
		
		Integer idRespAnterior = corresp.getIdUsuarioResposta();
		Integer idAreaAnterior = corresp.getIdAreaResposta();
		
		// Work is done only when a non-null new area or user differs from the stored one. Clearing
		// both never enters here, so the method returns false.
		if( (idAreaResposta != null && (idAreaAnterior == null || !idAreaAnterior.equals(idAreaResposta))) || 
			(idUsuarioResposta != null && (idRespAnterior == null || !idRespAnterior.equals(idUsuarioResposta)))) {
			
			// The permission name depends on the correspondence class, which may be null when the
			// type is missing.
			String permissaoResponsavel = PermissaoCorrespondencia.resolve("ALTERAR_RESPONSAVEL_RESPOSTA", getClasseCorrespondencia(corresp));
			if(!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoResponsavel)) {
				throw new BusinessException("Você não tem permissão para modificar o responsável da resposta.");
			}
			
			correspondenciaDAO.saveResponsavelResposta(idEmpresa, idCorrespondencia, idAreaResposta, idUsuarioResposta);
			
			// Attachments of type RSP follow the new response area and user.
			List<CorrespondenciaAnexo> anexosResposta = findAnexosByTipo(idCorrespondencia, idEmpresa, "RSP");
			if(anexosResposta != null && !anexosResposta.isEmpty()) {
				for(CorrespondenciaAnexo anx : anexosResposta) {
					correspondenciaAnexoDAO.updateCorrespondenciaAnexo(anx.getId().getIdEmpresa(), anx.getId().getIdCorrespondencia(), anx.getId().getSequencia(), idAreaResposta, idUsuarioResposta);
				}
			}
			
			corresp.setIdAreaResposta(idAreaResposta);
			corresp.setIdUsuarioResposta(idUsuarioResposta);
			
			StringBuilder respostaTxt = new StringBuilder();
			if(idUsuarioResposta != null) {
				Usuario responsavelResposta = segurancaService.getUsuarioById(idUsuarioResposta);
				respostaTxt.append(responsavelResposta.getNome());
				corresp.setResponsavel(responsavelResposta);
			}else {
				// Reached only with a null user, so the condition above guarantees a non-null area
				// here.
				EmpresaArea area = cadastroService.getAreaById(idAreaResposta);
				respostaTxt.append(area.getSigla());
			}
			
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Responsável resposta alterado: '%s' ", respostaTxt.toString()), null, idUsuario);
			
			StringBuilder	eventoTxt	=	new	StringBuilder();
			eventoTxt.append(corresp.getId().getIdCorrespondencia()).append(" - ");
			if(corresp.getEntidade() != null) {
				eventoTxt.append(corresp.getEntidade().getNome()).append(" - ");
			}
			eventoTxt.append(" novo responsável resposta ").append(" - ");
			eventoTxt.append(respostaTxt);
			if(corresp.getNroDocumento() != null) {
				eventoTxt.append(" - ").append(corresp.getNroDocumento());
			}
			if(corresp.getNroProtocolo() != null) {
				eventoTxt.append(" - ").append(corresp.getNroProtocolo());
			}
		
			// New recipients come first, then previous ones not already listed, so an old
			// responsible is told of the change. With no one found, the creator is notified.
			List<Integer> usuariosEnvio = new ArrayList<>();
			usuariosEnvio.addAll(getIdsDefaultDestinatarios(corresp, idAreaResposta, idUsuarioResposta, corresp.getIdResponsavelArea()));
			if(idRespAnterior != null || idAreaAnterior != null) {
				for(Integer idAnterior : getIdsDefaultDestinatarios(corresp, idAreaAnterior, idRespAnterior, corresp.getIdResponsavelArea())) {
					if(!usuariosEnvio.contains(idAnterior)) {
						usuariosEnvio.add(idAnterior);
					}
				}
			}
			if(usuariosEnvio.isEmpty()) {
				usuariosEnvio.add(corresp.getIdUsuarioIns());
			}

			String assuntoEml = createAssuntoEmail(corresp, true, false);
			//verificar se deve enviar e-mail de acordo com o workflow de envio
			String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
			String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
			
			// Sent correspondence (COE) follows the sent workflow, and received correspondence
			// (COR) follows the received one. A change is mailed only when that workflow lists
			// MODIFICAR_RESPONSAVEL_RESPOSTA.
			boolean workflowEnviadas = 	(workflowAndamentoEnviadas != null 
					&& workflowAndamentoEnviadas.contains("MODIFICAR_RESPONSAVEL_RESPOSTA")
					&& corresp.getTipoCorrespondencia().getClasse().equals("COE"));
			
			boolean workflowRecebidas = (workflowAndamentoRecebidas != null 
					&& workflowAndamentoRecebidas.contains("MODIFICAR_RESPONSAVEL_RESPOSTA")
					&& corresp.getTipoCorrespondencia().getClasse().equals("COR"));
			
			boolean useCacheMail = false;
			if(workflowRecebidas || workflowEnviadas) {
				// With no previous area or user, the mail is an addition, otherwise a
				// modification.
				if(idRespAnterior == null && idAreaAnterior == null) {
					generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail, "ADICIONAR_RESPONSAVEL_RESPOSTA");
				}else {
					generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, useCacheMail, "MODIFICAR_RESPONSAVEL_RESPOSTA");
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the correspondence or its type is missing.
	 */
	private String getClasseCorrespondencia(Correspondencia corresp) {
		if(corresp != null && corresp.getTipoCorrespondencia() != null) {
			return corresp.getTipoCorrespondencia().getClasse();
		}
		return null;
	}

	@Override
	@Transactional
	public Boolean saveTipoProtocolo(Integer idEmpresa, Integer idCorrespondencia, Integer tipoProtocolo, Integer idUsuario) {

		// Missing identifiers or type return false without touching the correspondence.
		if(idEmpresa == null) return false;
		if(idCorrespondencia == null) return false;
		if(tipoProtocolo == null) return false;
		
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// An unchanged type returns false and writes no history.
		if(corresp.getTipoProtocolo().equals(tipoProtocolo)) { return false;}
		
		// Codes 1, 2 and 3 map to labels. Any other code leaves an empty label in the history
		// text, for example changing from 3 to 5 records "de 'Brasília' para ''".
		String tipoTxt ="";
		if(corresp.getTipoProtocolo() == 1) {
			tipoTxt = "Local";
		}else if(corresp.getTipoProtocolo() == 2) {
			tipoTxt = "Correio";
		}else if(corresp.getTipoProtocolo() == 3) {
			tipoTxt = "Brasília";
		}
		
		String tipoNovoTxt ="";
		if(tipoProtocolo == 1) {
			tipoNovoTxt = "Local";
		}else if(tipoProtocolo == 2) {
			tipoNovoTxt = "Correio";
		}else if(tipoProtocolo == 3) {
			tipoNovoTxt = "Brasília";
		}
		
		correspondenciaDAO.saveTipoProtocolo(idEmpresa, idCorrespondencia, tipoProtocolo);
		criarHistorico(idEmpresa, idCorrespondencia, String.format("Tipo de protocolo alterado de '%s' para '%s'", tipoTxt, tipoNovoTxt), null, idUsuario);
		
		return true;
	}
	
}
