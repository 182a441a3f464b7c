/*
 * Composite key for licenca_obra made of licence id, company id and sequence, all non-null; @Data
 * supplies the field-wise equals and hashCode JPA uses to compare keys.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class LicencaObraPK implements Serializable{

	private static final long serialVersionUID = 8477576837092377523L;

	@Column(name = "oid_licenca", nullable=false)		
	private Integer idLicenca;

	@Column(name = "oid_empresa", nullable=false)
	private Integer idEmpresa;

	@Column(name = "seq_obra", nullable=false)
	private Integer sequencia; 
	
}
