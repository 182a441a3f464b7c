/*
 * Converts the composite key to and from a Hibernate Search document id. The id is the company id,
 * a slash, then the entity id.
 */
package br.com.galmetec.gesconsys.beans.geral;

import org.hibernate.search.mapper.pojo.bridge.IdentifierBridge;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeFromDocumentIdentifierContext;
import org.hibernate.search.mapper.pojo.bridge.runtime.IdentifierBridgeToDocumentIdentifierContext;

public class EntidadeEmpresaIdBridge implements IdentifierBridge<EntidadeEmpresaPK> {

	@Override
	public String toDocumentIdentifier(EntidadeEmpresaPK value, IdentifierBridgeToDocumentIdentifierContext context) {

		// A missing entity id is concatenated as the text null rather than raising an error.
		String idEntidade = null;
		if (value.getIdEntidade() != null) {
			idEntidade = value.getIdEntidade().toString();
		}

		// For example, company 5 and entity 12 give "5/12".
		return value.getIdEmpresa() + "/" + idEntidade;
	}

	@Override
	public EntidadeEmpresaPK fromDocumentIdentifier(String documentIdentifier,
			IdentifierBridgeFromDocumentIdentifierContext context) {

		// "5/12" splits into ["5", "12"].
		String[] split = documentIdentifier.split("/");

		EntidadeEmpresaPK entdEmpPk = new EntidadeEmpresaPK();
		entdEmpPk.setIdEmpresa(Integer.parseInt(split[0]));
		entdEmpPk.setIdEntidade(Integer.parseInt(split[1]));

		return entdEmpPk;
	}

}
