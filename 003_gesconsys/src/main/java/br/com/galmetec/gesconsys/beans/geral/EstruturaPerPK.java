/*
 * Composite primary key holding a company id and a structure id, both non-null columns, each
 * indexed as a projectable field. Lombok builds equals and hashCode over both fields, so two keys
 * with the same pair match. getKeyTxt gives a text form of the key.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Embeddable
@Data
@EqualsAndHashCode
@ToString
public class EstruturaPerPK implements Serializable {

	private static final long serialVersionUID = 3451941336475540915L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer idEmpresa;

	@Column(name = "oid_estrutura_per", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer idEstrutura;

	/**
	 * JPA needs this no-argument constructor to create the embedded key when loading rows.
	 */
	public EstruturaPerPK() {
	}

	public EstruturaPerPK(Integer idEmpresa, Integer idEstrutura) {
		this.idEmpresa = idEmpresa;
		this.idEstrutura = idEstrutura;
	}
	
	/**
	 * Example: (5, 12) gives "5:12"; a null company gives "12"; a null structure gives "5:"; both
	 * null give an empty string.
	 */
	public String getKeyTxt() {
		
		StringBuilder keyId = new StringBuilder();
		
		if (this.idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		
		if (this.idEstrutura != null) {
			keyId.append(idEstrutura);
		}
		
		return keyId.toString();
	}
}
