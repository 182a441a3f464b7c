/*
 * One summary bucket: a described quantity tagged with its year and its month, both as a number
 * and as text.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import lombok.Data;

@Data
public class ResumoNotifItemVO {
	
	private Integer ano;
	private Integer mesInt;
	private String mes; 
	private String descricao;
	private Integer quantidade;
}
