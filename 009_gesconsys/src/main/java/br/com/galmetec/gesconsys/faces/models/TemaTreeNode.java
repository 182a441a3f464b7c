/*
 * Tree node that can carry a Tema beside its plain data. The Tema is set only through setTema, so
 * getData returns the constructor's data until then.
 */
package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.shared.Tema;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TemaTreeNode extends DefaultTreeNode {

	private static final long serialVersionUID = -128973428874709303L;
	
	private Tema tema;

	public TemaTreeNode(String type, Object data, TreeNode parent) {
		// PrimeFaces renders a node by its type, so an untyped node takes the tree's default type.
		super(type == null ? "default" : type, data, parent);
	}

	public Tema getTema() {
		return tema;
	}

	public void setTema(Tema tema) {
		this.tema = tema;
	}
	
	/**
	 * Returns null while no Tema has been set, so callers need no null check of their own.
	 */
	public String getDescricao() {
		if(getTema() == null) {
			return null;
		}
		
		return getTema().getDescricao();
	}

	@Override
	public Object getData() {
		// Once a Tema is set, it takes precedence over the constructor's data.
		if(getTema() != null) {
			return getTema();
		}
		
		return super.getData();
	}

	@Override
	public String toString() {
		return "TemaTreeNode [tema=" + tema + "]";
	}
	
	
	
}
