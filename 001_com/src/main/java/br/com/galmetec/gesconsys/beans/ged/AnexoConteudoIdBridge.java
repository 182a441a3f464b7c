/*
 * Converts an AnexoConteudoPK into the index document id "idEmpresa/idAnexo" and parses that text
 * back into a key, so both directions must keep the same format.
 */
package br.com.galmetec.gesconsys.beans.ged;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

/**
 * Maps the composite key to the document id "idEmpresa/idAnexo" and back.
 */
public class AnexoConteudoIdBridge implements IdentifierBridge<AnexoConteudoPK> {

	@Override
	public String toDocumentIdentifier(AnexoConteudoPK value, IdentifierBridgeToDocumentIdentifierContext context) {
		// A null part is written as the text "null", so company 3 with no attachment id gives
		// "3/null", while 3 and 15 give "3/15".
		String idAnexo = null;
		if (value.getIdAnexo() != null)
			idAnexo = value.getIdAnexo().toString();
		return value.getIdEmpresa() + "/" + idAnexo;
	}

	@Override
	public AnexoConteudoPK fromDocumentIdentifier(String documentIdentifier,
			IdentifierBridgeFromDocumentIdentifierContext context) {
		// Reading back needs two integer parts; a "null" part makes parseInt throw
		// NumberFormatException.
		String[] split = documentIdentifier.split("/");
		return new AnexoConteudoPK(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
	}

}
