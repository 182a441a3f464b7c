package br.com.galmetec.gesconsys.beans.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A key with its value, used for select items, filters and small tables (sheet name and row
 * count, area and counts...). Both sides hold any object.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KeyValue implements Serializable {

	private static final long serialVersionUID = -2658331327418627391L;

	private Object key;
	private Object value;

	/**
	 * The value as text (labels, masks, names), null when there is none.
	 */
	@JsonIgnore
	public String getValue() {
		return value != null ? value.toString() : null;
	}

	/**
	 * The value as given, for callers that bind it as a query parameter, and in JSON (counts, nested rows).
	 */
	@JsonProperty("value")
	public Object getRawValue() {
		return value;
	}

}
