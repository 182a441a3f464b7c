package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

import org.hibernate.search.engine.backend.types.Projectable;
import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.FieldProjection;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.ProjectionConstructor;

/**
 * Composite key of a correspondence (company, correspondence). It is embedded in the search
 * document as "id", so both parts are indexed and can be projected back into this class.
 */
@Data
@Embeddable
public class CorrespondenciaPK implements Serializable {

	private static final long serialVersionUID = -2870591938722473019L;

	@Column(name = "oid_empresa", nullable = false)
	@GenericField(projectable = Projectable.YES)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	@GenericField(sortable = Sortable.YES, projectable = Projectable.YES)
	private Integer idCorrespondencia;

	public CorrespondenciaPK() {
		super();
	}

	@ProjectionConstructor
	public CorrespondenciaPK(@FieldProjection(path = "idEmpresa") Integer idEmpresa,
			@FieldProjection(path = "idCorrespondencia") Integer idCorrespondencia) {
		super();
		this.idEmpresa = idEmpresa;
		this.idCorrespondencia = idCorrespondencia;
	}

	/**
	 * Each non-null part is followed by ":", so empresa 3 and correspondencia 15 give "3:15:".
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		if (idCorrespondencia != null) {
			keyId.append(idCorrespondencia).append(":");
		}
		return keyId.toString();
	}
}
