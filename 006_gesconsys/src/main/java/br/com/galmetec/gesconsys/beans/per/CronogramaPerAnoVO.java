package br.com.galmetec.gesconsys.beans.per;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Valor de um ano do cronograma do PER: a posição do ano na lista (0 até os anos da concessão),
 * o ano a que se refere, quando conhecido, e o valor somado nele.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CronogramaPerAnoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer idxAno;

	private Integer ano;

	private BigDecimal valor;

}
