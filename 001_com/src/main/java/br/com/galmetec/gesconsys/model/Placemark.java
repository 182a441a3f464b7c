package br.com.galmetec.gesconsys.model;

import lombok.Data;

/**
 * One placemark of a KML {@link Document}.
 */
@Data
public class Placemark {
}
