/*
 * Composite key of correspondencia_responsavel, built from company, correspondence and the
 * responsible's sequence. It is embedded as CorrespondenciaResponsavel.id, where its first two
 * columns also serve as join columns to the correspondence and the attachment. equals and hashCode
 * compare all three parts by value, which is what lets the persistence layer match keys. getKeyTxt
 * produces a colon-separated text form of the key.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CorrespondenciaResponsavelPK implements Serializable {

    private static final long serialVersionUID = -7799377045954638903L;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_correspondencia", nullable = false)
    private Integer idCorrespondencia;

    /**
     * The third key part: rows of the same company and correspondence differ only here.
     */
    @Column(name = "seq_responsavel", nullable = false)
    private Integer sequencia;

    // =================== Getter's ===================
    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public Integer getIdCorrespondencia() {
        return idCorrespondencia;
    }

    public Integer getSequencia() {
        return sequencia;
    }

    // =================== Setter's ===================
    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public void setIdCorrespondencia(Integer idCorrespondencia) {
        this.idCorrespondencia = idCorrespondencia;
    }

    public void setSequencia(Integer sequencia) {
        this.sequencia = sequencia;
    }

    // =================== Key como Texto ===================
    public String getKeyTxt() {

        StringBuilder keyId = new StringBuilder();

        if (this.idEmpresa != null) {
            keyId.append(this.idEmpresa).append(":");
        }

        if (this.idCorrespondencia != null) {
            keyId.append(this.idCorrespondencia).append(":");
        }

        if (this.sequencia != null) {
            keyId.append(this.sequencia);
        }

        return keyId.toString();
    }
    
    // =================== HashCode,Equal e To String ===================
    @Override
    public int hashCode() {
    	// Worked example: idCorrespondencia 5, idEmpresa 1 and sequencia 2 give ((31 + 5) * 31 +
    	// 1) * 31 + 2 = 34629; a null part counts as 0.
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((idCorrespondencia == null) ? 0 : idCorrespondencia.hashCode());
    	result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
    	result = prime * result + ((sequencia == null) ? 0 : sequencia.hashCode());
    	return result;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (obj == null) {
    		return false;
    	}
    	// Uses an exact class match, as the entity does, so a subclass instance never equals a
    	// plain key.
    	if (getClass() != obj.getClass()) {
    		return false;
    	}
    	// Two keys are equal only when all three parts match, with null matching only null.
    	CorrespondenciaResponsavelPK other = (CorrespondenciaResponsavelPK) obj;
    	if (idCorrespondencia == null) {
    		if (other.idCorrespondencia != null) {
    			return false;
    		}
    	} else if (!idCorrespondencia.equals(other.idCorrespondencia)) {
    		return false;
    	}
    	if (idEmpresa == null) {
    		if (other.idEmpresa != null) {
    			return false;
    		}
    	} else if (!idEmpresa.equals(other.idEmpresa)) {
    		return false;
    	}
    	if (sequencia == null) {
    		if (other.sequencia != null) {
    			return false;
    		}
    	} else if (!sequencia.equals(other.sequencia)) {
    		return false;
    	}
    	return true;
    }
    
	@Override
	public String toString() {
		return "CorrespondenciaResponsavelPK [idEmpresa=" + idEmpresa + ", idCorrespondencia=" + idCorrespondencia
				+ ", sequencia=" + sequencia + "]";
	}

}
