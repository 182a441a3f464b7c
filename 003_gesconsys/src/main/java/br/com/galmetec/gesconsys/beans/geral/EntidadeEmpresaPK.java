/*
 * Composite primary key for the company-entity link, compared by both ids.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Embeddable
public class EntidadeEmpresaPK implements Serializable {

	private static final long serialVersionUID = -5065968147384251816L;

	/**
	 * Both columns must be non-null and together form the key; Serializable is required for an
	 * embedded id.
	 */
	@Column(name = "oid_entidade", nullable = false)
	private Integer idEntidade;

	/**
	 * Only this key part is exposed as a search field.
	 */
	@Column(name = "oid_empresa", nullable = false)
	@GenericField
	private Integer idEmpresa;

	public EntidadeEmpresaPK() {
	}

	/**
	 * Takes the entity id first, the reverse of the company-first document id order.
	 */
	public EntidadeEmpresaPK(Integer idEntidade, Integer idEmpresa) {
		this();
		this.idEntidade = idEntidade;
		this.idEmpresa = idEmpresa;
	}

}
