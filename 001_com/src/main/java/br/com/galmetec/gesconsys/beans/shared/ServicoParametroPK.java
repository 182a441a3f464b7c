/*
 * Composite key embedded in servico_parametro with three parts. It is Serializable as JPA
 * requires, and Lombok @Data makes equality depend on all three values.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of servico_parametro: the company, the service and the parameter.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class ServicoParametroPK implements Serializable {

	private static final long serialVersionUID = -1461133362906272473L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_servico", nullable = false)
	private Integer idServico;

	/**
	 * A parameter is addressed by company, service and parameter together, so none of the three
	 * can be left null.
	 */
	@Column(name = "oid_parametro", nullable = false)
	private Integer idParametro;

}
