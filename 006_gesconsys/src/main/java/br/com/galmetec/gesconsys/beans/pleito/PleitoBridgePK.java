package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Key of pleito_bridge: one bridge row per pleito of one company.
 */
@Embeddable
@Data
public class PleitoBridgePK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_pleito", nullable = false)
	private Integer idPleito;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
}
