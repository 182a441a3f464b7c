package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Key of pleito_caracteristica_base: the characteristic sequence is unique within one pleito of one company.
 */
@Embeddable
@Data
public class CaracteristicaPleitoBasePK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_pleito", nullable = false)
	private Integer idPleito;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "seq_caracteristica", nullable = false)
	private Integer sequencia;
}
