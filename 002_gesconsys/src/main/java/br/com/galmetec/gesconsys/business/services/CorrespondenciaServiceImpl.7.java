package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.time.LocalDateTime;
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
	private GedService gedService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	
	@Autowired
	private AnexoDAO anexoDAO;

	
	/**
	 * Metodo fazendo upload do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, Integer idArea, Integer idUsuario) throws BusinessException {
		// Only anexo and idUsuario are checked. The id, attached Anexo and temp file name are
		// dereferenced below without checks.
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		if (anexo.getTipoAnexo() == null) {
			// The default type is set before the hierarchy chain and fromString, both of which
			// call getTipoAnexo() without a null check.
			anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
		}
		
		// montando hierarquia no ged de acordo com o tipo
		String hierarquia = "";
		// Folders are separated by backslashes. A type with no branch here leaves the hierarchy
		// empty. This overload has no branch for ENCERRAMENTO, ENVIO_PROTOCOLO, PROTOCOLO_ENTRADA
		// or CARTA_RESPOSTA_DESATIVADA.
		if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
		else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
		
		File tempPath = new File(anexo.getTempFileName());
		FileInputStream fistream;
		try {
			fistream = new FileInputStream(tempPath);
		} catch (FileNotFoundException fnfExc) {
			// A missing temp file is logged and then rethrown as a BusinessException, so no GED
			// record or row is created.
			logger.error("fnfExc", fnfExc);
			throw new BusinessException(fnfExc);
		}
		// The size goes through its string form, so Long.valueOf throws NumberFormatException
		// unless that text is a plain whole number.
		final UploadedFileInfo fileInfo = new UploadedFileInfo(anexo.getAnexo().getNome(), anexo.getAnexo().getTipo(), Long.valueOf(anexo.getAnexo().getTamanho().toString()), fistream);
		Anexo anexoGed = this.gedService.createAnexo(
				anexo.getId().getIdEmpresa(), 
				TipoModulo.CORRESPONDENCIAS.getSigla(), 
				TipoAnexoCorrespondencia.fromString(anexo.getTipoAnexo()).getSigla(), 
				"Anexos das Correspondências", 
				hierarquia,
				null,
				idArea,
				fileInfo,
				idUsuario,
				LocalDateTime.now(),
				null,
				null);
		
		// The GED id and record are copied onto the link before saveAnexo, so the saved row points
		// at the new GED entry.
		anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
		anexo.setAnexo(anexoGed);
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);

		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			// Same rule as the other overloads: no existing carta resposta gives MINUTA_INCLUIDA
			// with the saved row's sequence; an existing one gives MINUTA_REINCLUIDA with that
			// row's sequence.
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		
		return anexoDB;
	}

	/**
	 * Metodo fazendo upload do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idArea, Integer idUsuario) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		// With no file, no GED record is created and the link is saved as the caller built it.
		if (fileInfo != null) {
			// montando hierarquia no ged de acordo com o tipo
			String hierarquia = "";
			// Nothing defaults tipoAnexo in this overload, so it must be set whenever fileInfo is
			// present. Here CARTA_RESPOSTA_DESATIVADA also files under Carta Resposta.
			if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode()) ){ hierarquia = "Correspondências\\Encerramento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Envio Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode()) ){ hierarquia = "Correspondências\\Protocolo entrada"; }
			
			// The observation must be read before setAnexo below replaces the caller's Anexo with
			// the GED record.
			String observacao = anexo.getAnexo() != null ? anexo.getAnexo().getObservacao() : null;
			
			Anexo anexoGed = this.gedService.createAnexo(
					anexo.getId().getIdEmpresa(), 
					TipoModulo.CORRESPONDENCIAS.getSigla(), 
					TipoAnexoCorrespondencia.fromString(anexo.getTipoAnexo()).getSigla(), 
					"Anexos das Correspondências", 
					hierarquia,
					null,
					idArea,
					fileInfo,
					idUsuario,
					LocalDateTime.now(),
					null,
					null,
					observacao);
			
			anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
			anexo.setAnexo(anexoGed);
		}
		
		// This save runs whether or not a file came in. With fileInfo null, the row keeps whatever
		// idAnexo and Anexo the caller set.
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
		if (anexo.getAnexo() != null) {
			// This also re-saves that caller-supplied Anexo record in the GED.
			this.anexoDAO.saveAnexo(anexo.getAnexo());
		}
		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			// This lookup runs after the new row was saved and passes a null sequence. If nothing
			// is found, the status becomes MINUTA_INCLUIDA with the new row's sequence. Otherwise
			// it becomes MINUTA_REINCLUIDA with the found row's sequence.
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		this.getCorrespondenciaById(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa());
		return anexoDB;
	}

	/**
	 * Metodo fazendo upload do anexo de reprovação
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idArea, Integer idUsuario, String anexoReprova) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		
		if (fileInfo != null) {
			// montando hierarquia no ged de acordo com o tipo
			String hierarquia = "";
			// This chain matches the previous overload's, except CARTA_RESPOSTA_DESATIVADA gets no
			// branch and stays at an empty hierarchy.
			if ( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) ){ hierarquia = "Correspondências\\Ofícios"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode()) ){ hierarquia = "Correspondências\\Documento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode()) ){ hierarquia = "Correspondências\\Carta Resposta"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode()) || anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode()) ){ hierarquia = "Correspondências\\Assinatura Digital"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode()) ){ hierarquia = "Correspondências\\Carta Assinada"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Carta Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) ){ hierarquia = "Correspondências\\Anexos"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode()) ){ hierarquia = "Correspondências\\Encerramento"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode()) ){ hierarquia = "Correspondências\\Envio Protocolo"; }
			else if( anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode()) ){ hierarquia = "Correspondências\\Protocolo entrada"; }
			
			
			// The caller's anexoReprova text takes the place of the fixed description used by the
			// other overloads.
			Anexo anexoGed = this.gedService.createAnexo(
					anexo.getId().getIdEmpresa(), 
					TipoModulo.CORRESPONDENCIAS.getSigla(), 
					TipoAnexoCorrespondencia.fromString(anexo.getTipoAnexo()).getSigla(), 
					anexoReprova, 
					hierarquia,
					null,
					idArea,
					fileInfo,
					idUsuario,
					LocalDateTime.now(),
					null,
					null);
			
			anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
			anexo.setAnexo(anexoGed);
		}
		
		CorrespondenciaAnexo anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);

		// tratando status da minuta
		if(anexoDB.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
			CorrespondenciaAnexo anexoMinuta = this.correspondenciaAnexoDAO.getAnexoByTipo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode(), null);
			if(anexoMinuta == null){
				logger.debug("anexoMinuta == null, seqAnexo={}", anexoDB.getId().getSequencia());
				this.updateStatusMinuta(anexoDB.getId().getIdCorrespondencia(), anexoDB.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_INCLUIDA.getCode(), anexoDB.getId().getSequencia());
			}else if(anexoMinuta != null){
				logger.debug("anexoMinuta != null, seqAnexo={}", anexoMinuta.getId().getSequencia());
				this.updateStatusMinuta(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REINCLUIDA.getCode(), anexoMinuta.getId().getSequencia());
			}			
		}
		
		return anexoDB;
	}

	/**
	 * Metodo fazendo a remoção do anexo
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo, Integer idUsuario, String ipExterno) throws BusinessException {
		logger.debug("Iniciando removeAnexo (DB)");
		final CorrespondenciaAnexo anexo = this.getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
		if (anexo == null) {
			throw new BusinessException("O anexo informado não foi encontrado.");
		}
		
		// The link row is deleted before the GED file is touched. If removal then reports false,
		// this method returns false without throwing, so Spring does not roll back and the
		// deletion still commits. A BusinessException is unchecked, so throwing one does roll the
		// deletion back.
		this.correspondenciaAnexoDAO.delete(anexo);
		boolean removed = true;
		
		// When the link has no GED id, removed stays true, so the minuta reset and audit still
		// run.
		if (anexo.getIdAnexo() != null) {
			// The GED side is updated for this correspondence before the file itself is removed.
			this.gedService.persistAnexoCorrespondencia(idEmpresa, anexo.getIdAnexo(), idCorrespondencia);
			removed = this.gedService.removeAnexo(idEmpresa, anexo.getIdAnexo());
		}
		
		// tratando status da minuta
		if (removed) {
			// Removing the carta resposta clears the responsible approvers and returns approval to
			// AGUARDANDO_MINUTA.
			if(anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())){
				
				// limpando os responsaveis
				this.correspondenciaDAO.reprovarResponsaveis(idCorrespondencia, idEmpresa, idUsuario);
				
				// atualizando o status de aprovação
				this.updateStatusAprovacao(idEmpresa, idCorrespondencia, null, TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
			}
			
			// auditoria
			this.segurancaService.registraAuditoria(idEmpresa, "Remover Anexo, Correspondência - "+idCorrespondencia, idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Metodo fazendo a remoção do anexo e gerando o histórico
	 * @throws BusinessException
	 */
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo, Integer idUsuario, String ipExterno, String descricaoHistorico) throws BusinessException {
		// Called on this, not through the Spring proxy, so it runs inside this method's
		// transaction. History is written only when removal returned true.
		Boolean remove = this.removeAnexo(idCorrespondencia, idEmpresa, seqAnexo, idUsuario, ipExterno);
		if(!remove){
			return false;
		}
		this.criarHistorico(idEmpresa, idCorrespondencia, descricaoHistorico, null, idUsuario);
		return true;
	}

	/**
	 * Metodo buscando o anexo pela sequencia 
	 * @throws BusinessException
	 */
	@Override
	public CorrespondenciaAnexo getAnexoBySeq(Integer idCorrespondencia, Integer idEmpresa, Integer seqAnexo) {
		// Checks run in this order, so only the first missing key is reported.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (seqAnexo == null) {
			throw new BusinessException("Sequência do anexo não informada.");
		}
		return this.correspondenciaAnexoDAO.getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
	}

	/**
	 * Metodo buscando o anexo pelo tipo 
	 * @throws BusinessException
	 */
	@Override
	public CorrespondenciaAnexo getAnexoByTipo(Integer idCorrespondencia, Integer idEmpresa, String tipoAnexo, Integer seqAnexo) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		// An empty type is rejected like a null one. seqAnexo may be null, and the minuta lookups
		// above pass null.
		if ( (tipoAnexo == null) || (tipoAnexo.isEmpty()) ) {
			throw new BusinessException("Tipo do anexo não informado.");
		}
		return this.correspondenciaAnexoDAO.getAnexoByTipo(idCorrespondencia, idEmpresa, tipoAnexo, seqAnexo);
	}

}
