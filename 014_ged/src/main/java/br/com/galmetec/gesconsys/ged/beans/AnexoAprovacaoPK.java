/*
 * Embeddable composite key of company, attachment and sequence, all non-null columns. Lombok
 * equality compares all three, so two keys match only when every part is equal.
 */
package br.com.galmetec.gesconsys.ged.beans;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Embeddable
@Data
@EqualsAndHashCode
@ToString
public class AnexoAprovacaoPK implements Serializable {
	private static final long serialVersionUID = -2938520600327615117L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

	/**
	 * Appends each non-null part, with a colon after company and attachment: 5,12,3 gives
	 * "5:12:3", 5,null,3 gives "5:3", and a null sequence leaves a trailing colon, as "5:12:".
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();

		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		if (idAnexo != null) {
			keyId.append(idAnexo).append(":");
		}
		if (sequencia != null) {
			keyId.append(sequencia);
		}

		return keyId.toString();
	}

}
