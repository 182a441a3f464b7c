/*
 * Composite key of company id and email id, both non-null columns. Lombok generates the accessors,
 * value-based equals and hashCode, and both constructors.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EmailPK implements Serializable {

	private static final long serialVersionUID = 3768460981386655084L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_email", nullable = false)
	private Integer idEmail;
}
