/*
 * Embeddable composite primary key for ResumoStatusCorrespondencia, made of company id and summary
 * sequence; both columns are non-null and left out of SQL updates, and Lombok supplies the equals
 * and hashCode JPA uses to compare keys.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class ResumoStatusCorrespondenciaPK implements Serializable  {

	private static final long serialVersionUID = -8683043269391505195L;

	@Column(name = "oid_empresa", nullable = false, updatable = false)
	private Integer idEmpresa;

	@Column(name = "seq_resumo", nullable = false, updatable = false)
	private Integer sequencia;

}
