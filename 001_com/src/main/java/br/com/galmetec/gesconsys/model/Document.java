/*
 * Holds a list of placemarks; Lombok @Data generates its getter, setter, equals, hashCode and
 * toString.
 */
package br.com.galmetec.gesconsys.model;

import java.util.List;

import lombok.Data;

@Data
public class Document {
	List<Placemark> placemarks;
}
