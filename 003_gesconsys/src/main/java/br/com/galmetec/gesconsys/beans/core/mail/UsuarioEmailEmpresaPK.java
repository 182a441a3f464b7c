/*
 * Composite key of usuario_email_empresa pairing a user with a company, so each pair appears once.
 * Neither id is generated, and @Data supplies equals and hashCode over both.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of usuario_email_empresa: the user and the company.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class UsuarioEmailEmpresaPK implements Serializable {

	private static final long serialVersionUID = -4487450998335036097L;

	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

}
