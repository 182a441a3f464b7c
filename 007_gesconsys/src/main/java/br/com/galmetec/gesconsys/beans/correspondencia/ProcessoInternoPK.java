/*
 * Embeddable composite key made of company id and internal process id. Lombok @Data builds equals
 * and hashCode from both fields, which JPA uses to compare entity identities.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class ProcessoInternoPK implements Serializable {
	private static final long serialVersionUID = 2487501624636920798L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField
	private Integer idEmpresa;
	
	@Column(name = "oid_processo_interno", nullable = false)
	@GenericField
	private Integer idProcessoInterno;
}
