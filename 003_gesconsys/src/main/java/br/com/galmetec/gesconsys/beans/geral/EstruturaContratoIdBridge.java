/*
 * Converts an EstruturaPerPK to and from a search document id, written as the company id, a slash,
 * then the structure id.
 */
package br.com.galmetec.gesconsys.beans.geral;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class EstruturaContratoIdBridge implements IdentifierBridge<EstruturaPerPK> {

	@Override
	public String toDocumentIdentifier(EstruturaPerPK value, IdentifierBridgeToDocumentIdentifierContext context) {
		// For example, company 3 and structure 40 give "3/40".
		return value.getIdEmpresa() + "/" + value.getIdEstrutura();
	}

	@Override
	public EstruturaPerPK fromDocumentIdentifier(String documentIdentifier,
			IdentifierBridgeFromDocumentIdentifierContext context) {
		String[] split = documentIdentifier.split("/");

		// Rebuilds the key from "3/40", passing the segment before the slash as the first argument
		// and the one after it as the second.
		return new EstruturaPerPK(Integer.valueOf(Integer.parseInt(split[0])),
				Integer.valueOf(Integer.parseInt(split[1])));
	}

}
