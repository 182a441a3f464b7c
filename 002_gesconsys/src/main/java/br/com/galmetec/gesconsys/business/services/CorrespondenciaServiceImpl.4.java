package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.EmailNaoFatal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService{

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired 
	private CorrespondenciaDAO correspondenciaDAO;
	
	@Override
	@Transactional
	public CorrespondenciaPK createCorrespondencia(Correspondencia correspondencia,List<CorrespondenciaObrigacao> obrigacoes, List<CorrespondenciaAnexo> anexos, 
						List<CorrespondenciaDestinatario> destinatarios, String usuario, String ipExterno, String userSessionId) throws BusinessException {
		// Validates the type before anything is written, so an unknown type leaves the database
		// unchanged.
		TipoDocumento tipo = cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(), correspondencia.getIdTipoCorrespondencia());
		if (tipo == null)
			throw new BusinessException("Tipo de correspondência não encontrado.");
		// A type bean already set by the caller is kept; the COR/COE checks inside the e-mail
		// recipient block use that bean, not the one looked up here.
		if (correspondencia.getTipoCorrespondencia() == null)
			correspondencia.setTipoCorrespondencia(tipo);
		
		// The login must resolve to a user; user.getId() is read on every later write.
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		if (correspondencia.getIdEntidade() == null)
			throw new BusinessException("Entidade não foi informada.");
		// An empty or null prazo type defaults to "C".
		if (StringUtils.isEmpty(correspondencia.getTipoPrazo()))
			correspondencia.setTipoPrazo("C");

		// Verifica se requer calculo de data final
		Boolean calculaDataFinal = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
		// Only an explicit false turns the calculation off; a missing reference keeps it on. When
		// off, the deadline is zero days and the final date equals the receipt date.
		if ((calculaDataFinal != null) && (!calculaDataFinal)){
			correspondencia.setPrazo(0);
			correspondencia.setDatFinalProtocolo(correspondencia.getDatRecebimento());
		}
		
		// Default prazo para Correspondencia COE (oficio)
		Integer prazoPadraoOficio = (Integer)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO);
		calcularDatFinalOrPrazo(idEmpresa, correspondencia, prazoPadraoOficio);
			
		logger.debug(String.format("INSERT: Salvando responsaveis setor: %d, %s, id setor: %d", correspondencia.getIdResponsavelSetor(), correspondencia.getResponsavelSetor(), correspondencia.getIdSetor()));
		// The insert must come first, because it produces the generated key that every child row
		// below copies.
		correspondencia = correspondenciaDAO.insert(correspondencia, user.getId());
		CorrespondenciaPK correspPK = correspondencia.getId();
		
		String prioridadePadrao = (String)coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
		// The deadline is recomputed from today with the default priority, then saved in a second
		// update on the new row.
		internalUpdatePrazoCorrespondencia(correspondencia, LocalDate.now(), false, prioridadePadrao);
		correspondenciaDAO.updatePrazoCorrespondencia(correspondencia, false);
		
		if (obrigacoes != null) {
			for (CorrespondenciaObrigacao obriga : obrigacoes) {
				obriga.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				obriga.getId().setIdEmpresa(correspPK.getIdEmpresa());
				 saveObrigacao(obriga, user.getId());
			}
		}
		
		if (destinatarios != null) 
			for (CorrespondenciaDestinatario dest : destinatarios) {
				dest.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				dest.getId().setIdEmpresa(correspPK.getIdEmpresa());
				saveDestinatario(dest, user.getId());
			}		
		
		if ((anexos != null) && (anexos.size() > 0))
			for (CorrespondenciaAnexo anexo : anexos) {
				anexo.getId().setIdEmpresa(correspPK.getIdEmpresa());
				anexo.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
				anexo.setIdUsuarioIns(user.getId());
				// The upload is registered against the correspondence's area before the attachment
				// row is saved.
				registraUploadAnexo(anexo, correspondencia.getIdArea(), user.getId());
				saveAnexo(anexo, correspPK.getIdCorrespondencia(), user.getId());
			}
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(correspondencia.getId().getIdCorrespondencia()).append(" - Nova Correspondência");
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		eventoTxt.append(" - ").append(empresa.getSigla());
		if (correspondencia.getNroDocumento() != null)
			eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
		
		//Lista de usuario a enviar por email
		ArrayList<Integer> usuariosEnvio = new ArrayList<Integer>();
		// Recipients are only collected, not de-duplicated; a responsible user who is also in the
		// area appears twice.
		if (correspondencia.getIdResponsavelArea() != null)
			usuariosEnvio.add(correspondencia.getIdResponsavelArea());
		if (correspondencia.getIdArea() != null) {
			//Se a referência de workflow por área estiver ativa para a classe do documento,
			//os usuários da área também recebem o e-mail.
			// Se for Correspondencia COR
			boolean wrkFlwAreaRecebidas = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS) && 
											correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
			// Se for Correspondencia COE
			boolean wrkFlwAreaEnviadas = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS) && 
										correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
			if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas){
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				for (UsuarioArea usrArea : usuariosArea) {
					usuariosEnvio.add(usrArea.getId().getIdUsuario());
				}
			}
		}
		// Exclui a data da alteracao
		correspondencia.setDatHorAlteracao(null);
		// Verifica a classe do documento pelo ID_TIPO_CORRESPONDENCIA
		TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(idEmpresa, correspondencia.getIdTipoCorrespondencia()); 
		if (tipoDocto == null)
			throw new BusinessException("Tipo de documeto não foi encontrado.");
		// Only "COE" counts as sent; any other class uses the received (COR) e-mail workflow.
		boolean classeEnviada = tipoDocto.getClasse().equals("COE");
		
		//se classe recebida -> Correspondencia;
		String workflow = null;
		if (!classeEnviada)
			workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COR);
		else 
			workflow = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_EMAIL_COE);
		
		boolean emailInclusaoNaoEnviado = false;
		
		// Mail is sent only when the workflow reference contains "NOVA"; a null reference sends
		// nothing.
		if (workflow != null && workflow.contains("NOVA")) {
			try {
				generateMail(correspondencia, usuariosEnvio, user.getId(), eventoTxt.toString(), null, false, "INCLUIR_CORRESPONDENCIA");
			} catch (BusinessException exc) {
				// A falha no e-mail não desfaz a criação da correspondência; a exception só é relançada
				// se a transação estiver marcada como rollback-only.
				EmailNaoFatal.relancarSeRollbackOnly(exc);
				logger.error("Falha ao gerar e-mail de inclusão da correspondência (a correspondência foi mantida): idEmpresa={}, idCorresp={}", idEmpresa, correspondencia.getId().getIdCorrespondencia(), exc);
				// Set only when the failure did not mark the transaction rollback-only; otherwise
				// the exception has already been rethrown and nothing is kept.
				emailInclusaoNaoEnviado = true;
			}
		}
		
		// Cria o histórico com o texto 'Criação de Correspondência'
		criarHistorico(idEmpresa, correspondencia.getId().getIdCorrespondencia(), "Criação de Correspondência", null, correspondencia.getIdUsuarioIns());
		// Se o e-mail de inclusão não pôde ser enviado, registra no histórico para o usuário saber que deve avisar as áreas.
		if (emailInclusaoNaoEnviado)
			criarHistorico(idEmpresa,
					correspondencia.getId().getIdCorrespondencia(), "Aviso: o e-mail de inclusão não foi enviado (falha ao montar o e-mail). Avise as áreas envolvidas.", null,
					correspondencia.getIdUsuarioIns());
		// Audit is written last, so a failure anywhere above leaves no audit entry.
		segurancaService.registraAuditoria(idEmpresa, "Criar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), user.getId(), 
				TipoEventoAuditoria.CORRESPONDENCIA_CRIAR.getCode(), ipExterno);
		return correspPK;
	}
}
