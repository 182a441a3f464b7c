/*
 * Holds one menu entry with its display, module and permission settings. Lombok generates the
 * accessors, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.faces.models;

import java.util.List;

import lombok.Data;

@Data
public class MenuJson {
	
	private String label;
	
	private String icon;
	
	private String modulo;
	
	private Boolean moduloInterno;
	
	private String permissao;
	
	private String action;
	
	private List<String> modulosCompartilhados;
	
	private Boolean separador;
	
	private Boolean restrito;
	
	private Boolean dropDownItem;
	
	/**
	 * Child entries of the same shape, so a whole menu nests as a tree.
	 */
	private List<MenuJson> items;

}
