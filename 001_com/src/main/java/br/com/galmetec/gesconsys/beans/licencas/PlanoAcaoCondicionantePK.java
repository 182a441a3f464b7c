/*
 * Composite key embedded in plano_acao_condicionante. Lombok @Data derives equality from the
 * company and the plan, which JPA relies on for identity.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of plano_acao_condicionante: the company and the action plan.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class PlanoAcaoCondicionantePK implements Serializable {

	private static final long serialVersionUID = 2566786970067433423L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * The plan id is scoped by idEmpresa, so the same value may appear under several companies.
	 */
	@Column(name = "oid_plano_acao", nullable = false)
	private Integer idPlanoAcao;

}
