/*
 * Composite key of company id and service id, embedded as Servico's identity. Lombok equality over
 * both fields lets JPA compare keys by value. The no-argument constructor serves JPA, and the
 * all-arguments one builds keys directly.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ServicoPK implements Serializable {
	@Serial
	private static final long serialVersionUID = -54685066015167768L;

	@Column(name = "oid_empresa")
	private Integer idEmpresa;

	@Column(name = "oid_servico")
	private Integer idServico;
}
