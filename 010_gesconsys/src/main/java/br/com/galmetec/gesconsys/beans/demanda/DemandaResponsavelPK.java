/*
 * Composite key of four columns (company, demand, version and sequence) for use as an embedded
 * identifier. Lombok generates accessors, toString, and equals/hashCode over all four fields.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Embeddable
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class DemandaResponsavelPK implements Serializable {

	private static final long serialVersionUID = 8228818859046181561L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_demanda", nullable = false)
	private Integer idDemanda;

	/**
	 * This is the only key column that allows null, and the three-argument constructor leaves it
	 * unset.
	 */
	@Column(name = "nro_versao")
	private Integer versao;
	
	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

	public DemandaResponsavelPK(Integer idEmpresa, Integer idDemanda, Integer sequencia) {
		super();

		this.idEmpresa = idEmpresa;
		this.idDemanda = idDemanda;
		this.sequencia = sequencia;
	}
	
	/**
	 * Joins the non-null company, demand and sequence values, each followed by a colon, so 1, 20,
	 * 3 gives "1:20:3:". Version is never included, and all-null fields give an empty string.
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		
		if (idEmpresa != null) keyId.append(idEmpresa).append(":");
		if (idDemanda != null) keyId.append(idDemanda).append(":");
		if (sequencia != null) keyId.append(sequencia).append(":");
		
		return keyId.toString();
	}
}
