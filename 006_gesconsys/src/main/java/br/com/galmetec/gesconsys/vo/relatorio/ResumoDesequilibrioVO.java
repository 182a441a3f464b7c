/*
 * Summary row pairing a group and description label with three monetary amounts. Lombok @Data
 * generates accessors, equals/hashCode and toString. Because a constructor is written out, Lombok
 * adds none, so this two-label constructor is the only one and leaves every amount null.
 */
package br.com.galmetec.gesconsys.vo.relatorio;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class ResumoDesequilibrioVO implements Serializable {

	private static final long serialVersionUID = -6169574212129110258L;
	
	private String grupo; 
	private String descricao; 
	private BigDecimal valorAtualConcessionaria; 
	private BigDecimal valorAtualAgencia; 
	private BigDecimal valorTotal;
			
	public ResumoDesequilibrioVO(String grupo, String descricao) {
		this.grupo = grupo;
		this.descricao = descricao;
	}
	
	
}
