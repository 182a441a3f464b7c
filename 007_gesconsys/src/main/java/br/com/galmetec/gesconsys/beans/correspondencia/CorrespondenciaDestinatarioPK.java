/*
 * Composite key of a correspondence recipient: the company, the correspondence, and a destination
 * sequence that numbers the recipients within that correspondence.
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
public class CorrespondenciaDestinatarioPK implements Serializable {

	private static final long serialVersionUID = 4471960338215530916L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	@Column(name = "seq_destino", nullable = false)
	private Integer sequencia;

}
