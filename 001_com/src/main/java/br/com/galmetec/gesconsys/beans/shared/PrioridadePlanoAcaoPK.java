/*
 * Composite key embedded in PrioridadePlanoAcao. Its equals and hashCode come from Lombok @Data
 * over both fields.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of prioridade_plano_acao: the company and the priority.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class PrioridadePlanoAcaoPK implements Serializable {

	private static final long serialVersionUID = 1782350662815874325L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * Scoped by oid_empresa; PrioridadePlanoAcao also joins its company through that same column,
	 * read-only.
	 */
	@Column(name = "oid_prioridade", nullable = false)
	private Integer idPrioridade;

}
