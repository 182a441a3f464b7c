/*
 * Holds one row of the correspondence-by-area report. It only carries values, with accessors,
 * equals and toString generated by Lombok @Data.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

@Data
public class RelatorioCorrespAreaVO implements Serializable {
	private static final long serialVersionUID = 1255200667111748696L;

	private String siglaArea;

	private String area;

	private String idCorrespondencia;

	private String siglaEmpresa;

	private String descricaoCorrespondencia;

	private LocalDate datRecebimento;
	
	private LocalDate datFinalProtocolo;
	
	private Integer prazo;
	
	private String status;
	
	private String situação;
	
	private String tipoProtocolo;	
}
