/*
 * Composite key of a correspondence relation: the company, the correspondence, and a sequence
 * numbering the relations within that correspondence.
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
public class CorrespondenciaRelacaoPK implements Serializable {

	private static final long serialVersionUID = 2930117745381106772L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	@Column(name = "seq_relacao", nullable = false)
	private Integer sequencia;

}
