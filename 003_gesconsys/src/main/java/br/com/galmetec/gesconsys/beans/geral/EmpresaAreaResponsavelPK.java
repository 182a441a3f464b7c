/*
 * Composite key of empresa_area_responsavel: an area and a sequence number, so an area can have
 * several responsibles told apart by sequencia. Neither field is generated, and @Data gives equals
 * and hashCode over both.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of empresa_area_responsavel: the area and the responsible's sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class EmpresaAreaResponsavelPK implements Serializable {

	private static final long serialVersionUID = 2349580877509331249L;

	@Column(name = "oid_area", nullable = false)
	private Integer idArea;

	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

}
