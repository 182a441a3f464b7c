/*
 * Converts the composite key to one search document id and back, joining both parts with a slash.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class ProcessoInternoIdBridge implements IdentifierBridge<ProcessoInternoPK> {

	@Override
	public String toDocumentIdentifier(ProcessoInternoPK value, IdentifierBridgeToDocumentIdentifierContext context) {
		// For idEmpresa 3 and idProcessoInterno 15 the id is "3/15".
		return value.getIdEmpresa() + "/" + value.getIdProcessoInterno();
	}

	@Override
	public ProcessoInternoPK fromDocumentIdentifier(String documentIdentifier, IdentifierBridgeFromDocumentIdentifierContext context) {
		String[] split = documentIdentifier.split("/");
		// Reverses the format above: "3/15" splits to ["3", "15"]. Text that is not numeric throws
		// NumberFormatException.
		return new ProcessoInternoPK(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
	}
}
