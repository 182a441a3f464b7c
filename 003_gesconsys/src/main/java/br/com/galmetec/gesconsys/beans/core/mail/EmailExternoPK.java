/*
 * Composite key that adds a sequence number to the company and email ids, so one email can own
 * several rows. Lombok's @Data makes equality value-based over all three fields.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class EmailExternoPK implements Serializable {

	private static final long serialVersionUID = -6471901549416283278L;

	@Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_email", nullable = false)
    private Integer idEmail;
    
    @Column(name = "seq_email", nullable = false)
    private Integer sequencia;
}
