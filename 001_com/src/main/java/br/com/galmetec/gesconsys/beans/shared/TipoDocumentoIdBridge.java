/*
 * Converts a TipoDocumentoPK to and from the single string Hibernate Search uses as a document id,
 * joining the company id and the type id with a slash.
 */
package br.com.galmetec.gesconsys.beans.shared;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class TipoDocumentoIdBridge implements IdentifierBridge<TipoDocumentoPK> {
	
	@Override
	public String toDocumentIdentifier(TipoDocumentoPK value, IdentifierBridgeToDocumentIdentifierContext context) {
		// For idEmpresa 3 and idTipoDocumento 15 this yields "3/15".
		return value.getIdEmpresa() + "/" + value.getIdTipoDocumento();
	}

	@Override
	public TipoDocumentoPK fromDocumentIdentifier(String documentIdentifier,
			IdentifierBridgeFromDocumentIdentifierContext context) {
		// Reverses that format: "3/15" splits into "3" and "15". A part that is not an integer
		// makes parseInt throw NumberFormatException.
		String[] split = documentIdentifier.split("/");
		return new TipoDocumentoPK(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
	}

}
