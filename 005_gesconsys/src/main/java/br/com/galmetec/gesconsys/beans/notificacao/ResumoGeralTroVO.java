/*
 * Summary row that counts items per trecho group and category, broken down either by month or by a
 * km value.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class ResumoGeralTroVO implements Serializable {

	private static final long serialVersionUID = 6286023139499662318L;
	private String grupoTrecho;
	private String categoria;
	private Integer mes;
	private BigDecimal km;
	private Long count;
	
	/**
	 * Month variant: km stays null.
	 */
	public ResumoGeralTroVO(String grupoTrecho, String categoria, Integer mes, Long count) {
		this.grupoTrecho = grupoTrecho;
		this.categoria = categoria;
		this.mes = mes;
		this.count = count;
	}
	
	/**
	 * Km variant: mes stays null, so readers must check which of the two was set.
	 */
	public ResumoGeralTroVO(String grupoTrecho, String categoria, BigDecimal km, Long count) {
		this.grupoTrecho = grupoTrecho;
		this.categoria = categoria;
		this.km = km;
		this.count = count;
	}

}
