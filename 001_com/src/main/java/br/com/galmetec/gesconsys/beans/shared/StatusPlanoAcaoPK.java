/*
 * Composite key of a company id and a status id, embedded by an entity. Lombok's @Data generates
 * equals and hashCode over both fields, which the persistence provider uses to compare keys.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class StatusPlanoAcaoPK implements Serializable {

	private static final long serialVersionUID = -4768223881454638017L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_status", nullable = false)
	private Integer idStatus;
	
}
