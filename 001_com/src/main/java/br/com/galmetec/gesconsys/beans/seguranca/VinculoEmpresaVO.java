/*
 * Serializable value object pairing an email and a CPF with a company id, with Lombok accessors
 * and value-based equality.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import java.io.Serializable;

import lombok.Data;

@Data
public class VinculoEmpresaVO implements Serializable {

	private static final long serialVersionUID = -2703905409866626328L;
	
	private String email;
	private String cpf;
	private Integer idEmpresa;
}
