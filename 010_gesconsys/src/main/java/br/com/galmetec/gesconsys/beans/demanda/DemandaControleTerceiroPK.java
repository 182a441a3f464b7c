/*
 * Composite primary key embedded in DemandaControleTerceiro, made of four non-null columns. JPA
 * needs the no-argument constructor. The all-argument constructor takes empresa, demanda, versao
 * and sequencia in field order. Lombok builds equals and hashCode from all four values.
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

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class DemandaControleTerceiroPK implements Serializable {

	private static final long serialVersionUID = -4722325918810054969L;

	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	
	@Column(name = "oid_demanda", nullable = false)
	private Integer idDemanda;
	
	
	@Column(name = "nro_versao", nullable = false)
	private Integer versao;
	
	
	@Column(name = "seq_controle", nullable = false)
	private Integer sequencia;
	
}
