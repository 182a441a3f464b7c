/*
 * Composite key of a dynamic form item: the owning form's id plus a per-item sequence, compared
 * field by field through Lombok's equals and hashCode.
 */
package br.com.galmetec.gesconsys.ged.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class FormDinamicoItemPK implements Serializable {

	private static final long serialVersionUID = -2769559941447440870L;

	@Column(name = "oid_form", nullable = false)
	private Integer idForm;

	@Column(name = "seq_item", nullable = false)
	private Integer sequencia;

}
