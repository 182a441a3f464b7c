/*
 * Composite primary key embedded by an attachment-permission entity, made of company, attachment
 * and permission sequence, all non-null. Lombok's @Data builds equals and hashCode over all three
 * fields, so JPA can compare key instances by value.
 */
package br.com.galmetec.gesconsys.beans.ged;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class AnexoPermissaoPK implements Serializable {
	private static final long serialVersionUID = -9131512185585818064L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;

	@Column(name = "seq_permissao", nullable = false)
	private Integer sequencia;

	public AnexoPermissaoPK(Integer idEmpresa, Integer idAnexo, Integer sequencia) {
		this.idEmpresa = idEmpresa;
		this.idAnexo = idAnexo;
		this.sequencia = sequencia;
	}
}
