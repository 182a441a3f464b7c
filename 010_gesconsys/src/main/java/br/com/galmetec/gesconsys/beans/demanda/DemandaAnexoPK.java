/*
 * Composite key for DemandaAnexo made of company, demand, version and sequence. Lombok equals and
 * hashCode cover all four fields, giving JPA the value-based key identity it expects.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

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
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class DemandaAnexoPK implements Serializable {

	private static final long	serialVersionUID	= -8150595341181644144L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer				idEmpresa;

	@Column(name = "oid_demanda", nullable = false)
	private Integer				idDemanda;

	/**
	 * The only key column not declared non-null here.
	 */
	@Column(name = "nro_versao")
	private Integer				versao;

	@Column(name = "seq_anexo", nullable = false)
	private Integer				sequencia;

}
