/*
 * Composite key of a correspondence reference: the company, the correspondence, and a sequence
 * numbering the references within that correspondence.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class CorrespondenciaReferenciaPK implements Serializable {

	private static final long serialVersionUID = 1655093420817762403L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	@Column(name = "seq_referencia", nullable = false)
	private Integer sequencia;

}
