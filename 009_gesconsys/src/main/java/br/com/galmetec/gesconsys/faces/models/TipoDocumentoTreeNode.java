/*
 * Tree node that can carry a TipoDocumento beside its plain data. Only setTipoDocumento fills it,
 * and getData returns the constructor's data until that call.
 */
package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TipoDocumentoTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = -8221084034290771552L;

	private TipoDocumento tipoDocumento;

	public TipoDocumentoTreeNode(String type, Object data, TreeNode parent) {
		// The type goes to the superclass as given, null included, with no default applied.
		super(type, data, parent);
	}

	public TipoDocumento getTipoDocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(TipoDocumento tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}
	
	/**
	 * Returns null while no TipoDocumento has been set.
	 */
	public String getDescricao() {
		if(getTipoDocumento() == null) {
			return null;
		}
		
		return getTipoDocumento().getDescricao();
	}

	@Override
	public Object getData() {
		// Once a TipoDocumento is set, it takes precedence over the constructor's data.
		if(getTipoDocumento() != null) {
			return getTipoDocumento();
		}
		
		return super.getData();
	}

	@Override
	public String toString() {
		return "TipoDocumentoTreeNode [tipoDocumento=" + tipoDocumento + "]";
	}
	
	
	
}
