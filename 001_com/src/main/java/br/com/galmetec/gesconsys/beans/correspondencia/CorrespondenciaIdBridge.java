/*
 * Maps the correspondence composite key to and from a search-index document identifier as company
 * and correspondence ids joined by a slash, in the same order both ways.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class CorrespondenciaIdBridge implements IdentifierBridge<CorrespondenciaPK> {

    @Override
    public String toDocumentIdentifier(
            CorrespondenciaPK value, IdentifierBridgeToDocumentIdentifierContext context) {
        return value.getIdEmpresa() + "/" + value.getIdCorrespondencia();
    }
    @Override
    public CorrespondenciaPK fromDocumentIdentifier(
            String documentIdentifier, IdentifierBridgeFromDocumentIdentifierContext context) {
        // Example: "1/23" parses back into company 1 and correspondence 23; a non-numeric part
        // makes parseInt throw NumberFormatException.
        String[] split = documentIdentifier.split("/");
        return new CorrespondenciaPK(
                Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    }
}
