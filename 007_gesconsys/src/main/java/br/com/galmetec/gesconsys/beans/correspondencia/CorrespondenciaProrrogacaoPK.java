/*
 * Composite key embedded as the id of CorrespondenciaProrrogacao, made of three non-null Integer
 * columns, with Lombok equals and hashCode comparing all three so JPA can tell entity identities
 * apart.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Embeddable
public class CorrespondenciaProrrogacaoPK implements Serializable {

	/** Atributo {@value} */
	@Serial
	private static final long serialVersionUID = -35697347803603142L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	@Column(name = "seq_prorrogacao", nullable = false)
	private Integer sequencia;

	/**
	 * JPA needs this public no-argument constructor to instantiate the key when it loads rows.
	 */
	public CorrespondenciaProrrogacaoPK() {
		// Vazio
	}

}
