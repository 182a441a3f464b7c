/*
 * Serializable value object with a type, company id, date, title and number; Lombok generates
 * accessors, equality and the constructors.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemRelacaoVO implements Serializable{

	private static final long serialVersionUID = -8987178656158520748L;

	private String tipo;
	private Integer idEmpresa;
	private LocalDate data;
	private String titulo;
	private String numero;
	
	public ItemRelacaoVO(String tipo) {
		// Runs the no-arg constructor first, so every field except tipo stays null.
		this();
		this.tipo = tipo;
	}
	
}
