/*
 * Orders Correspondencia objects by area id, then setor description, each only when its flag is
 * on. After those come prioridade, datRecebimento, assunto and idCorrespondencia, and the first
 * non-zero comparison decides.
 */
package br.com.galmetec.gesconsys.utils.comparators;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;

import java.util.Comparator;

/* Ordena correspondências por área, setor, prioridade, data de recebimento, assunto e id */

public class OrdemCorrespondenciaComparator implements Comparator<Correspondencia> {

	private Boolean groupArea = false;
	private Boolean groupSetor = false;
	
	/**
	 * The setor flag comes first in the arguments, yet area is still compared before setor.
	 */
	public OrdemCorrespondenciaComparator(Boolean groupSetor, Boolean groupArea) {
		this.groupArea = groupArea;
		this.groupSetor = groupSetor;
	}

	@Override
	public int compare(Correspondencia obj, Correspondencia other) {		

		int iCmp = 0;
		
		// A null on either side counts as equal.
		if (obj == null || other == null)
			return iCmp;
		
		if (this.groupArea!= null && this.groupArea) {
			Integer area1 = obj.getIdArea();
			Integer area2 = other.getIdArea();
			// If either area id is null, or below, either setor description, that key is skipped
			// rather than ordered.
			if (area1 != null && area2 != null) {
				iCmp = area1.compareTo(area2);
				if (iCmp != 0)
					return iCmp;						
			}
		}
		
		if (this.groupSetor != null && this.groupSetor) {
			String set1 = null;
			if (obj.getSetor() != null)
				set1 = obj.getSetor().getDescricao();
			String set2 = null;
			if (other.getSetor() != null)
				set2 = other.getSetor().getDescricao();
			if (set1 != null && set2 != null) {
				iCmp = set1.compareTo(set2);
				if (iCmp != 0)
					return iCmp;						
			}
		}

		if (iCmp == 0 && obj.getPrioridade() != null && other.getPrioridade() != null) {
			iCmp = obj.getPrioridade().compareTo(other.getPrioridade());
		}

		// These last three keys are read without null checks, so both objects must carry them.
		if (iCmp == 0)
			iCmp = obj.getDatRecebimento().compareTo(other.getDatRecebimento());
		
		if (iCmp == 0)
			iCmp = obj.getAssunto().compareTo(other.getAssunto());
		
		if (iCmp == 0)
			iCmp = obj.getId().getIdCorrespondencia().compareTo(other.getId().getIdCorrespondencia());
		
		return iCmp;

	}

}
