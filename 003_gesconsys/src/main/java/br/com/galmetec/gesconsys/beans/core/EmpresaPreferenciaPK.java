/*
 * Composite key embedded in EmpresaPreferencia, so a company holds at most one preference per
 * module and type. None of the three columns is generated, and @Data gives equals and hashCode
 * over all of them.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of empresa_preferencia: the company, the module sigla and the preference type.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class EmpresaPreferenciaPK implements Serializable {

	private static final long serialVersionUID = 132989160729165651L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "ind_modulo", nullable = false, length = 20)
	private String modulo;

	@Column(name = "ref_tipo", nullable = false, length = 80)
	private String tipo;

}
