package br.com.galmetec.gesconsys.utils;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point as latitude and longitude in decimal degrees.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Coordenada implements Serializable {

	private static final long serialVersionUID = -1350284474880392137L;

	private Double latitude;
	private Double longitude;

}
