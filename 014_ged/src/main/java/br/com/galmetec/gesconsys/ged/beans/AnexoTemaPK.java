/*
 * Composite primary key for a theme attachment, identifying a row by company, attachment and theme
 * sequence. Lombok generates equals and hashCode over all three fields, which JPA relies on to
 * compare identities.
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
public class AnexoTemaPK implements Serializable {

	private static final long serialVersionUID = 3619807702117749089L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "seq_tema", nullable = false)
	private Integer sequencia;

}
