/*
 * Pairs a suggested correspondence with its similarity score. It exposes the score and the
 * correspondence fields in display-ready forms, each of which handles a missing correspondence or
 * score.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SugestaoVinculoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Correspondencia correspondencia;
    private Double similaridade;

    /**
     * Retorna similaridade formatada como percentual inteiro com símbolo %.
     * Ex.: "92%"
     */
    public String getSimilaridadePerc() {
        // The score is a fraction, so 0.923 becomes 92.3 and rounds to "92%". A null score gives
        // null rather than text.
        if (similaridade == null) return null;
        return Math.round(similaridade * 100) + "%";
    }

    /**
     * Retorna similaridade como inteiro de 0 a 100.
     */
    public int getSimilaridadeInt() {
        // Unlike getSimilaridadePerc, a null score counts as 0. For example, 0.875 becomes 87.5,
        // which rounds to 88.
        return similaridade == null ? 0 : (int) Math.round(similaridade * 100);
    }

    public String getNroDocumento() {
        return correspondencia != null ? correspondencia.getNroDocumento() : null;
    }

    public String getNroProcesso() {
        return correspondencia != null ? correspondencia.getNroProcesso() : null;
    }

    public String getDescricao() {
    	if (this.correspondencia!= null && this.correspondencia.getId() != null) {
	    	StringBuilder sb = new StringBuilder();
	    	// Produces "id - subject", or "id - " when there is no subject.
	    	sb.append(this.correspondencia.getId().getIdCorrespondencia()).append(" - ");
	    	if (correspondencia.getAssunto() != null) {
		    	sb.append(this.correspondencia.getAssunto());
	    	}
	    	return sb.toString();
    	}
    	return null;
    }

    public String getHRefLink() {
    	if (this.correspondencia!= null && this.correspondencia.getId() != null) {
    		// Builds the edit page URL from both key ids, and faces-redirect=true makes the
    		// navigation a redirect.
    		return "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=%d&idCorrespondencia=%d"
    				.formatted(this.correspondencia.getId().getIdEmpresa(),this.correspondencia.getId().getIdCorrespondencia());
    	}
    	// Returns an empty string, not null, when there is no correspondence key.
    	return "";
    }
}
