/*
 * Composite key embedded in the equipe_responsavel entity. JPA requires it to be Serializable, and
 * Lombok @Data builds equals and hashCode from the team and the sequence.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of equipe_responsavel: the team and the responsible's sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class EquipeResponsavelPK implements Serializable {

	private static final long serialVersionUID = -2212239188074731194L;

	@Column(name = "oid_equipe", nullable = false)
	private Integer idEquipe;

	/**
	 * Neither column is the key alone; the pair identifies a row.
	 */
	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

}
