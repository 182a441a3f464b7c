/*
 * Describes a joined table: its name and schema, one or more key columns, search columns and an
 * ordering column.
 */
package br.com.galmetec.gesconsys.beans.core;

import java.util.List;

import lombok.Data;

@Data
public class DicionarioJoinTableVO {
	private String tableName;
	private String schemaName;
	private String keyColumn;
	private List<String> keyColumns;
	private List<String> searchColumns;
	private String orderColumn;
}
