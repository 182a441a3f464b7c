/*
 * Declares the contract for looking up, saving and deleting digital signatures, their items and
 * signature envelopes, with integer ids as keys; every write operation declares BusinessException.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.List;

/**
 * Interface de serviço que gerencia entidades de DocumentoService
 * 
 */
public interface DocumentoService {

	AssinaturaDigital getAssinaturaDigitalById(Integer id);
	
	/**
	 * Despite its name, the declared result is an AssinaturaDigitalItem, found by a verification
	 * code together with a CRC string.
	 */
	AssinaturaDigitalItem getAssinaturaDigitalByCrc(Integer codigoVerificador, String crc);

	/**
	 * Callers must supply the company id alongside the correspondence id.
	 */
	AssinaturaDigital getAssinaturaByIdCorrespondencia(Integer idCorrespondencia, Integer idEmpresa);
	
	List<AssinaturaDigitalItem> findItensByAssinatura(Integer idAssinatura);

	AssinaturaDigital saveAssinatura(AssinaturaDigital assinatura) throws BusinessException;
	
	AssinaturaDigitalItem saveItemAssinatura(AssinaturaDigitalItem item) throws BusinessException;

	Boolean deleteAssinatura(Integer id) throws BusinessException;
	
	/**
	 * Sits ahead of the envelope section but also returns envelopes, selected by company id.
	 */
	List<AssinaturaEnvelope> findEnvelopesByEmpresa(Integer idEmpresa);

	// Envelopes
	AssinaturaEnvelope getEnvelopeById(Integer id);

	AssinaturaEnvelope saveEnvelope(AssinaturaEnvelope envelope) throws BusinessException;
}
