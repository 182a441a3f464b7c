/*
 * Composite key embedded in tipo_plano_acao. Lombok @Data gives it value-based equals and hashCode
 * over the company and the type.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of tipo_plano_acao: the company and the type.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class TipoPlanoAcaoPK implements Serializable {

	private static final long serialVersionUID = -1036781987289317736L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * The type id is scoped by idEmpresa and does not identify a row alone.
	 */
	@Column(name = "oid_tipo", nullable = false)
	private Integer idTipo;

}
