/*
 * Serializable value object for one map coordinate: a point, or a segment when the final latitude
 * and longitude are set, with text, road, km and station fields. It also carries a free-form map
 * of extra data. Lombok @Data generates the accessors, equals and hashCode over every field. Both
 * argument constructors chain to the no-arg one, so informacao is never null after construction.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class CoordenadaMapaVO implements Serializable {

	private static final long serialVersionUID = 705680208444356609L;
	private LocalDate data;
	private String titulo;
	private String descricao;
	private String observacao;
	private String rodovia;
	private String tipoCoordenada;
	private Double latitude;
	private Double longitude;
	private Double latitudeFinal;
	private Double longitudeFinal;
	private Double kmInicial;
	private Double kmFinal;
	private String estacaInicial;
	private String estacaFinal;
	/**
	 * Values are typed as Object, so every value put here must itself be Serializable for this
	 * object to serialize.
	 */
	private Map<String, Object> informacao;

	/**
	 * Construtor padrão serializavel
	 */
	public CoordenadaMapaVO() {
		super();
		// Created here so callers can put entries without a null check; the other constructors
		// reach this line through this().
		informacao = new HashMap<String, Object>();
	}

	public CoordenadaMapaVO(String descricaoCoordenada, String tipoCoordenada, Double latitude, Double longitude, Double latitudeFinal, Double longitudeFinal) {
		this();
		this.descricao = descricaoCoordenada;
		this.tipoCoordenada = tipoCoordenada;
		this.latitude = latitude;
		this.longitude = longitude;
		this.latitudeFinal = latitudeFinal;
		this.longitudeFinal = longitudeFinal;
	}

	/**
	 * Each non-null BigDecimal is converted with doubleValue, taking the nearest double, so
	 * BigDecimal("-23.5505") becomes -23.5505 as a double. A null argument leaves its field null
	 * instead of throwing.
	 */
	public CoordenadaMapaVO(String descricaoCoordenada, String tipoCoordenada, BigDecimal latitude, BigDecimal longitude, BigDecimal latitudeFinal,
			BigDecimal longitudeFinal) {
		this();
		this.descricao = descricaoCoordenada;
		this.tipoCoordenada = tipoCoordenada;
		if (null != latitude) {
			this.latitude = latitude.doubleValue();
		}
		if (null != longitude) {
			this.longitude = longitude.doubleValue();
		}
		if (null != latitudeFinal) {
			this.latitudeFinal = latitudeFinal.doubleValue();
		}
		if (null != longitudeFinal) {
			this.longitudeFinal = longitudeFinal.doubleValue();
		}
	}
}
