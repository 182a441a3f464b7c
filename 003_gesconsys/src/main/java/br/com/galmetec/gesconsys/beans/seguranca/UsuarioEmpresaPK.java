/*
 * Composite key of user id and company id mapped to oid_usuario and oid_empresa; generated equals
 * and hashCode compare keys by value.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Embeddable
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UsuarioEmpresaPK implements Serializable{
	private static final long serialVersionUID = -4070948482643564459L;

	@Column(name = "oid_usuario")
	private Integer idUsuario;
	
	@Column(name = "oid_empresa")
	private Integer idEmpresa;
}
