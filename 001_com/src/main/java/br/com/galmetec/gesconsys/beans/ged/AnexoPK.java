/*
 * Composite key of an attachment, made of the company id and the attachment id, both non-null.
 * Only the company id is indexed, so when the key is embedded in a search document it can filter
 * by company.
 */
package br.com.galmetec.gesconsys.beans.ged;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Embeddable
public class AnexoPK implements Serializable {

	private static final long serialVersionUID = 1784875272942662617L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField
	private Integer idEmpresa;
	
	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

}
