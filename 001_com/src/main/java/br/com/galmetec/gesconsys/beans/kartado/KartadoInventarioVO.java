package br.com.galmetec.gesconsys.beans.kartado;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * Ponto do inventário Kartado, como lido da API.
 */
@Data
public class KartadoInventarioVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** UUID do inventário no Kartado. */
	private String id;

	/** Link para abrir o ponto no app Kartado. */
	private String linkKartado;

	private String roadName;

	private BigDecimal km;

	private String numero;

	private String identification;

	/** Código cru do sentido. */
	private String direction;

	/** Rótulo legível do sentido. */
	private String directionLabel;

	private String activeInspectionId;

	private Double lat;

	private Double lng;

	private Integer imageCount;

	private String classe;

	private String classeLabel;
}
