/*
 * Composite key for an attachment's content row, made of the company id and the attachment id.
 * Both columns are non-null, and only the company id is indexed as a search field.
 */
package br.com.galmetec.gesconsys.beans.ged;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class AnexoConteudoPK implements Serializable {
	
	private static final long serialVersionUID = 522660580504958011L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField
	private Integer idEmpresa;
	
	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;
}
