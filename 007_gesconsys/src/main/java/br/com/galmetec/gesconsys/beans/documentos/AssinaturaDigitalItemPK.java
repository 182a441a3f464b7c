/*
 * Composite key of a signature item, made of the signature id and a sequence number, with a text
 * form of both.
 */
package br.com.galmetec.gesconsys.beans.documentos;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class AssinaturaDigitalItemPK implements Serializable{

	private static final long serialVersionUID = -5275345146381422924L;

	@Column(name="oid_assinatura", nullable = false)
	private Integer idAssinatura;
	
	@Column(name="seq_assinatura", nullable = false)
	private Integer sequencia;

	/**
	 * Joins whichever parts are set: 12 and 3 give "12:3", only 12 gives "12:", only 3 gives "3",
	 * and neither gives an empty string.
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		if(idAssinatura != null) {
			keyId.append(idAssinatura).append(":");
		}
		if(sequencia != null) {
			keyId.append(sequencia);
		}
		return keyId.toString();
	}

}
