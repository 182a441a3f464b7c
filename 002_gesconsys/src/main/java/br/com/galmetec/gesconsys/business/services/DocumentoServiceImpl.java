/*
 * Checks arguments and hands off to three DAOs, for digital signatures, their items and their
 * envelopes. Every public method rejects a null argument with a BusinessException before it
 * reaches a DAO. Saves and the delete run in a transaction. saveItemAssinatura and
 * deleteAssinatura first go through getAssinaturaDigitalById to prove the parent signature exists,
 * and deleteAssinatura then removes the items, the signature and, when nothing else uses it, the
 * envelope.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalItemDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaEnvelopeDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentoServiceImpl implements DocumentoService {

	/**
	 * Spring injects these DAOs into the fields; the class shares no other state.
	 */
	@Autowired
	private AssinaturaDigitalDAO assinaturaDigitalDAO;
	
	@Autowired
	private AssinaturaDigitalItemDAO assinaturaDigitalItemDAO;
	
	@Autowired
	private AssinaturaEnvelopeDAO assinaturaEnvelopeDAO;

	@Override
	public AssinaturaDigital getAssinaturaDigitalById(Integer idAssinatura) {
		if (idAssinatura == null) {
			throw new BusinessException("Identificador da assinatura não informado.");
		}

		// A null result means no signature has this id; saveItemAssinatura and deleteAssinatura
		// turn that into "Assinatura não foi encontrada."
		return assinaturaDigitalDAO.getById(idAssinatura);
	}

	@Override
	public AssinaturaDigitalItem getAssinaturaDigitalByCrc(Integer codigoVerificador, String codigoCrc) {
		if (codigoVerificador == null) {
			throw new BusinessException("Código verificador não foi informado.");
		}
		
		if (codigoCrc == null) {
			throw new BusinessException("Código CRC não foi informado.");
		}
		
		// An item is found only by the verifier code and the CRC string together, so both must be
		// given.
		return assinaturaDigitalItemDAO.getByCrc(codigoVerificador, codigoCrc);
	}

	@Override
	public AssinaturaDigital getAssinaturaByIdCorrespondencia(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		
		return assinaturaDigitalDAO.getByCorrespondencia(idCorrespondencia, idEmpresa);
	}

	@Override
	public List<AssinaturaDigitalItem> findItensByAssinatura(Integer idAssinatura) {
		if (idAssinatura == null) {
			throw new BusinessException("ID da Assinatura não foi informado.");
		}
		
		return assinaturaDigitalItemDAO.findByAssinatura(idAssinatura);
	}

	/**
	 * BusinessException is unchecked, since getAssinaturaDigitalById throws it without declaring
	 * it, so under Spring's default rules a failure here rolls the transaction back.
	 */
	@Transactional
	@Override
	public AssinaturaDigital saveAssinatura(AssinaturaDigital assinatura) throws BusinessException {
		if (assinatura == null) {
			throw new BusinessException("Assinatura não informada corretamente.");
		}
		
		return this.assinaturaDigitalDAO.save(assinatura);
	}
	
	@Transactional
	@Override
	public AssinaturaDigitalItem saveItemAssinatura(AssinaturaDigitalItem assinaturaItem) throws BusinessException {
		if (assinaturaItem == null) {
			throw new BusinessException("Item da Assinatura não informado corretamente.");
		}
		
		// The item's id object carries the parent signature's id, which the parent lookup below
		// needs as its key.
		if (assinaturaItem.getId().getIdAssinatura() == null) {
			throw new BusinessException("ID da Assinatura não informado corretamente no item.");
		}
		
		// This goes through the same null check and DAO lookup as any outside caller, so an item
		// can't be saved under a signature that doesn't exist.
		AssinaturaDigital assinatura = getAssinaturaDigitalById(assinaturaItem.getId().getIdAssinatura());
		
		if (assinatura == null) {
			throw new BusinessException("Assinatura não foi encontrada.");
		}
		
		return this.assinaturaDigitalItemDAO.saveItem(assinaturaItem);
	}

	@Transactional
	@Override
	public Boolean deleteAssinatura(Integer idAssinatura) throws BusinessException {

		if (idAssinatura == null) {
			throw new BusinessException("ID da assinatura não foi informado.");
		}
		
		// Checking that the signature exists before deleting anything means a wrong id deletes
		// nothing and fails with a message.
		AssinaturaDigital assinatura = this.getAssinaturaDigitalById(idAssinatura);
		
		if (assinatura == null) {
			throw new BusinessException("Assinatura não foi encontrada.");
		}
		
		// Items go first, so no item is left pointing at a signature that has been removed.
		List<AssinaturaDigitalItem> itens = this.assinaturaDigitalItemDAO.findByAssinatura(idAssinatura);
		for (AssinaturaDigitalItem item : itens) {
			assinaturaDigitalItemDAO.delete(item);
		}
		
		assinaturaDigitalDAO.delete(assinatura);
		
		// The envelope goes once no other signature points to it; the deleted one no longer counts.
		if (assinatura.getIdEnvelope() != null && assinaturaDigitalDAO.getByEnvelope(assinatura.getIdEnvelope()) == null) {
			// findById gives an Optional, so an envelope id with no stored row is skipped quietly
			// instead of failing.
			assinaturaEnvelopeDAO.findById(assinatura.getIdEnvelope()).ifPresent(assinaturaEnvelopeDAO::delete);
		}
		
		// The method always returns true; each failure comes out as an exception, which rolls back
		// the deletions already made.
		return true;
	}

	@Override
	public AssinaturaEnvelope getEnvelopeById(Integer idEnvelope) {
		if (idEnvelope == null) {
			throw new BusinessException("ID do envelope não informado.");
		}
		
		return this.assinaturaEnvelopeDAO.getById(idEnvelope);
	}

	@Override
	public List<AssinaturaEnvelope> findEnvelopesByEmpresa(Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("ID da empresa não informado.");
		}
		
		return this.assinaturaEnvelopeDAO.findByEmpresa(idEmpresa);
	}

	@Transactional
	@Override
	public AssinaturaEnvelope saveEnvelope(AssinaturaEnvelope envelope) throws BusinessException {
		if (envelope == null) {
			throw new BusinessException("Envelope não informado.");
		}
		
		// No other field is checked, so what the DAO save does with a missing or existing id
		// decides whether a row is inserted or updated.
		return this.assinaturaEnvelopeDAO.save(envelope);
	}
	
}
