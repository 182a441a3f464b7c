/*
 * Composite key embedded in the equipe_email entity. Lombok @Data generates equals and hashCode
 * over both fields, which JPA uses to compare identities.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of equipe_email: the team and the e-mail sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class EquipeEmailPK implements Serializable {

	/**
	 * Fixed so that serialized keys stay compatible between builds.
	 */
	private static final long serialVersionUID = -3377139142126867584L;

	@Column(name = "oid_equipe", nullable = false)
	private Integer idEquipe;

	@Column(name = "seq_email", nullable = false)
	private Integer sequencia;

}
