/*
 * Tree node that can carry an EstruturaPer beside its plain data. The constructor never sets the
 * EstruturaPer, so getData returns the constructor's data until setEstrutura supplies one.
 */
package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class EstruturaPerTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = 3558287593685809183L;
	
	private EstruturaPer estrutura;

	public EstruturaPerTreeNode(String type, Object data, TreeNode parent) {
		// PrimeFaces renders a node by its type, so an untyped node takes the tree's default type.
		super(type == null ? "default" : type, data, parent);
	}

	public EstruturaPer getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(EstruturaPer estrutura) {
		this.estrutura = estrutura;
	}
	
	/**
	 * Returns null while no EstruturaPer has been set, instead of failing on it.
	 */
	public String getItemPer() {
		if(getEstrutura() == null) {
			return null;
		}
		
		return getEstrutura().getItemPer();
	}

	@Override
	public Object getData() {
		// Once an EstruturaPer is set, it takes precedence over the data passed to the
		// constructor.
		if(getEstrutura() != null) {
			return getEstrutura();
		}
		
		return super.getData();
	}

	@Override
	public String toString() {
		return "EstruturaPerTreeNode [estrutura=" + estrutura + "]";
	}
	
	
}
