/*
 * Composite key of demand type id plus file sequence; @Data-generated equals and hashCode give JPA
 * value-based key comparison.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class DemandaTipoArquivoPK implements Serializable {

	private static final long serialVersionUID = -8652993796291620005L;

	@Column(name = "oid_tipo_demanda")
	private Integer idTipo;

	@Column(name = "seq_arquivo")
	private Integer sequencia;

}
