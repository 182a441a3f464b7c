/*
 * Maps the attachment composite key to and from a search-index document identifier by joining its
 * three parts with slashes; both methods use the same part order, so a parsed identifier rebuilds
 * the original key.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class CorrespondenciaAnexoIdBridge implements IdentifierBridge<CorrespondenciaAnexoPK> {


    @Override
    public String toDocumentIdentifier(
            CorrespondenciaAnexoPK value, IdentifierBridgeToDocumentIdentifierContext context) {
        return value.getIdEmpresa() + "/" + value.getIdCorrespondencia()+ "/" + value.getSequencia();
    }
    @Override
    public CorrespondenciaAnexoPK fromDocumentIdentifier(
            String documentIdentifier, IdentifierBridgeFromDocumentIdentifierContext context) {
        // Example: "1/23/4" splits into company 1, correspondence 23, sequence 4; a part written
        // as "null" makes parseInt throw.
        String[] split = documentIdentifier.split("/");
        return new CorrespondenciaAnexoPK(
                Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
    }
}
