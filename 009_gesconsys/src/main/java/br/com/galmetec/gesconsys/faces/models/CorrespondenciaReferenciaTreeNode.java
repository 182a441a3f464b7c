/*
 * A PrimeFaces tree node that keeps its CorrespondenciaReferenciaVO in its own field and has
 * getData prefer that field over the superclass data. A nested comparator orders these values by
 * getDatRecebimento in descending order, with dated values ahead of undated ones.
 */
package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferenciaVO;

import java.util.Comparator;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class CorrespondenciaReferenciaTreeNode extends DefaultTreeNode<CorrespondenciaReferenciaVO> {

	private static final long serialVersionUID = 3558287593685809183L;
	
	private CorrespondenciaReferenciaVO correspondencia;

	public CorrespondenciaReferenciaTreeNode(String type, CorrespondenciaReferenciaVO data, TreeNode<CorrespondenciaReferenciaVO> parent) {
		super(type, data, parent);
		// The field starts as the constructor data, so setCorrespondencia can later change what
		// getData returns without touching the superclass data.
		this.correspondencia = data;
	}

	public CorrespondenciaReferenciaVO getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(CorrespondenciaReferenciaVO correspondencia) {
		this.correspondencia = correspondencia;
	}	

	@Override
	public CorrespondenciaReferenciaVO getData() {
		// If the field was set to null, getData falls back to the data given to the superclass.
		if(getCorrespondencia() != null) {
			return getCorrespondencia();
		}
		
		return super.getData();
	}	

	@Override
	public String toString() {
		return "CorrespondenciaReferenciaTreeNode [correspondencia=" + correspondencia + "]";
	}
	
	/**
	 * This is a non-static inner class, so creating one needs an enclosing node instance.
	 */
	public final class CorrespondenciaReferenciaComparator implements Comparator<CorrespondenciaReferenciaVO>{

		@Override
		public int compare(CorrespondenciaReferenciaVO obj, CorrespondenciaReferenciaVO other) {
			// A null on either side compares as equal to anything.
			if(obj == null) {
				return 0;
			}
			
			if(other == null) {
				return 0;
			}
			
			if(obj.getDatRecebimento() != null && other.getDatRecebimento() != null) {
				// Negating reverses the natural order: if obj's date is later, compareTo is
				// positive, the result is negative, and obj sorts first.
				return obj.getDatRecebimento().compareTo(other.getDatRecebimento()) * -1;
			}

			// Only obj has a date here, so it sorts before the undated other.
			if(obj.getDatRecebimento() != null) {
				return -1;
			}

			if(other.getDatRecebimento() != null) {
				return 1;
			}

			return 0;
		}
		
	}
}
