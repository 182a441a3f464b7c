/*
 * Holds the two-column key of nivel_agencia, level id plus company id, with Lombok equals and
 * hashCode over both so JPA can compare keys by value.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Embeddable
@Data
@ToString
@EqualsAndHashCode
public class NivelAgenciaPK implements Serializable{

	private static final long serialVersionUID = -7408860816784765643L;

	@Column(name="oid_nivel_agencia", nullable=false)		
	private Integer idNivel;

	@Column(name = "oid_empresa", nullable = false)		
	private Integer idEmpresa;

	/**
	 * JPA needs this no-argument constructor to build the key when loading rows.
	 */
	public NivelAgenciaPK() {
		super();
	}

	public NivelAgenciaPK(Integer idNivel, Integer idEmpresa) {
		super();
		this.idNivel = idNivel;
		this.idEmpresa = idEmpresa;
	}


	
}
