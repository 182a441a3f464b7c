/*
 * Wraps a single Document; Lombok @Data generates its getter, setter, equals, hashCode and
 * toString.
 */
package br.com.galmetec.gesconsys.model;

import lombok.Data;

@Data
public class KmlData {

	private Document document;
}
