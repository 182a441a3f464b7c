/*
 * Composite primary key for DemandaLog: company, demand and log sequence, all non-null. Lombok
 * supplies value-based equals and hashCode.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class DemandaLogPK implements Serializable {
	private static final long serialVersionUID = -4833758483755201549L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	@Column(name = "oid_demanda", nullable = false)
	private Integer idDemanda;
	@Column(name = "seq_log", nullable = false)
	private Integer sequencia;
	
	/**
	 * Joins the set parts with colons and skips each null part together with its separator. For
	 * example, 1, 20, 3 gives "1:20:3", and a null idDemanda gives "1:3".
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		if (this.idEmpresa != null) {
			keyId.append(this.idEmpresa).append(":");
		}
		if (this.idDemanda != null) {
			keyId.append(this.idDemanda).append(":");
		}
		if (this.sequencia != null) {
			keyId.append(this.sequencia);
		}
		return keyId.toString();
	}
	
}
