/*
 * Composite key embedded in licenca_documento. It is Serializable as JPA demands, and Lombok
 * generates equals and hashCode over both fields.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of licenca_documento: the licence and the document sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class LicencaDocumentoPK implements Serializable {

	private static final long serialVersionUID = 554558781477708085L;

	@Column(name = "oid_licenca", nullable = false)
	private Integer idLicenca;

	/**
	 * This column pairs with oid_licenca; both non-null values are needed to address one document.
	 */
	@Column(name = "seq_documento", nullable = false)
	private Integer sequencia;

}
