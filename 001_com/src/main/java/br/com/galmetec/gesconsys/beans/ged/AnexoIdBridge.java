/*
 * Converts an AnexoPK into the index document id "idEmpresa/idAnexo" and parses it back. Its
 * format matches AnexoConteudoIdBridge, so a content document and its attachment get the same id
 * text for the same key.
 */
package br.com.galmetec.gesconsys.beans.ged;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

/**
 * Maps the composite key to the document id "idEmpresa/idAnexo" and back.
 */
public class AnexoIdBridge implements IdentifierBridge<AnexoPK> {

	@Override
	public String toDocumentIdentifier(AnexoPK value, IdentifierBridgeToDocumentIdentifierContext context) {
		String idAnexo = null;
		// A null attachment id becomes the text "null", for example "7/null".
		if(value.getIdAnexo() != null) idAnexo = value.getIdAnexo().toString();
		return value.getIdEmpresa() + "/" + idAnexo;
	}

	@Override
	public AnexoPK fromDocumentIdentifier(String documentIdentifier, IdentifierBridgeFromDocumentIdentifierContext context) {
		// Splits on "/"; if either part is not integer text, such as "null", parseInt throws
		// NumberFormatException.
		String[] split = documentIdentifier.split("/");
		return new AnexoPK(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
	}

}
