/*
 * Composite key of a history entry, combining company, attachment and sequence number, with a text
 * form for use as a single string key.
 */
package br.com.galmetec.gesconsys.ged.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

@Data
@Embeddable
public class AnexoHistoricoPK implements Serializable {

    private static final long serialVersionUID = 2103974381219471169L;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;
    @Column(name = "oid_anexo", nullable = false)
    private Integer idAnexo;
    @Column(name = "seq_historico", nullable = false)
    private Integer sequencia;

    /**
     * Null parts are skipped along with their separator, so empresa 1, anexo 42, sequence 3 yields
     * "1:42:3", while a null sequence yields "1:42:".
     */
    public String getKeyTxt() {
	var keyId = new StringBuilder();
	if (idEmpresa != null) {
	    keyId.append(idEmpresa).append(":");
	}
	if (idAnexo != null) {
	    keyId.append(idAnexo).append(":");
	}
	if (sequencia != null) {
	    keyId.append(sequencia);
	}
	return keyId.toString();
    }
}
