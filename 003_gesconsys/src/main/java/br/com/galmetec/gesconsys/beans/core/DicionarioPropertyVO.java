package br.com.galmetec.gesconsys.beans.core;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of an entity's data dictionary, as read from the dictionary files and from a
 * company's field configuration (JSON).
 */
@Data
@NoArgsConstructor
public class DicionarioPropertyVO implements Serializable {

	private static final long serialVersionUID = 1262379510640216624L;

	private String entity;
	private String name;
	private String label;
	private String category;
	private String group;
	private Boolean required;
	private String type;
	private Integer maxLength;
	private String defaultExpression;
	private DicionarioJoinTableVO joinTable;

	/**
	 * Column of an imported sheet that holds this field and its header; -1 until the sheet is
	 * read.
	 */
	private Integer columnSheetIdx = -1;
	private String columnSheetName;

	/**
	 * A listing column: the label shown, the field it reads and the category it is listed under.
	 */
	public DicionarioPropertyVO(String label, String name, String category) {
		this(label, name, category, null);
	}

	public DicionarioPropertyVO(String label, String name, String category, String group) {
		this.label = label;
		this.name = name;
		this.category = category;
		this.group = group;
	}

}
