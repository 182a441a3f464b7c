/*
 * Composite key of usuario_session: a user and a session sequence number, so each session of a
 * user has its own sequencia. Nothing here generates either field, and @Data compares both in
 * equals and hashCode.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of usuario_sessao: the user and the session sequence.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class UsuarioSessaoPK implements Serializable {

	private static final long serialVersionUID = 441865936117402317L;

	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	@Column(name = "seq_sessao", nullable = false)
	private Integer sequencia;

}
