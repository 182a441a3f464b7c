package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

/**
 * Key of tipo_documento: the company and the document type; both are indexed for search filters and
 * projected into TipoDocumentoIdProjection.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class TipoDocumentoPK implements Serializable {

	private static final long serialVersionUID = 1669565086901245730L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer idEmpresa;

	@Column(name = "oid_tipo_documento", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer idTipoDocumento;

}
