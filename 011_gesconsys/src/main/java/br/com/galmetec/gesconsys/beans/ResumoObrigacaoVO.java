/*
 * Holds obligation counts for one area in three states, with Lombok generating the accessors, and
 * derives their total on demand.
 */
package br.com.galmetec.gesconsys.beans;

import java.io.Serializable;

import lombok.Data;

@Data
public class ResumoObrigacaoVO implements Serializable {

	private static final long serialVersionUID = 1465877151457594690L;
	private String area;
	private Integer countPendente;
	private Integer countAndamento;
	private Integer countEncerrado;

	/**
	 * Null counts add zero, so pending 3, in progress null and closed 2 give 5, and the total is
	 * never null.
	 */
	public Integer getCountTotal() {
		int soma = 0;
		if (countPendente != null)
			soma += countPendente;
		if (countAndamento != null)
			soma += countAndamento;
		if (countEncerrado != null)
			soma += countEncerrado;
		return soma;
	}
}
