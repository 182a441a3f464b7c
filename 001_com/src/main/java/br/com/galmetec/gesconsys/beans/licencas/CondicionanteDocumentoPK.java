/*
 * Composite key embedded in condicionante_documento. Lombok @Data supplies the value-based equals
 * and hashCode that JPA needs to match entities by key.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of condicionante_documento: the condition and the document sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class CondicionanteDocumentoPK implements Serializable {

	private static final long serialVersionUID = -4465946612783719153L;

	@Column(name = "oid_condicionante", nullable = false)
	private Integer idCondicionante;

	/**
	 * The sequence only identifies a document together with idCondicionante, so both must be set
	 * before a lookup or persist.
	 */
	@Column(name = "seq_documento", nullable = false)
	private Integer sequencia;

}
