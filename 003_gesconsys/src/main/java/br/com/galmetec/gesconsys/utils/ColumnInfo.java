package br.com.galmetec.gesconsys.utils;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A column a user can choose for a listing or its export: the label shown, the field it reads,
 * the category it is listed under and an optional group (columns with a group are shown inside
 * it rather than on their own).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColumnInfo implements Serializable {

	private static final long serialVersionUID = 4893206137725584170L;

	private String name;
	private String fieldName;
	private String category;
	private String group;

	/**
	 * A copy of the column, so a chosen list can change without touching the source list.
	 */
	public static ColumnInfo clone(ColumnInfo source) {
		return new ColumnInfo(source.getName(), source.getFieldName(), source.getCategory(), source.getGroup());
	}

}
