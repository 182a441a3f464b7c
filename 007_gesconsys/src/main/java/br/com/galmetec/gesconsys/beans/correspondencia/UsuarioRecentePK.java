/*
 * Composite key of three ids (user, company and correspondence), each mapped to a non-null column.
 * Value equality over all three ids lets JPA and hash-based collections treat two instances with
 * the same ids as the same key.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Chave primária composta da entidade {@link UsuarioRecente}.
 * Representa a combinação única de usuário + empresa + correspondência acessada.
 */

@Embeddable
public class UsuarioRecentePK implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	/**
	 * JPA uses the no-argument constructor to instantiate the embeddable.
	 */
	public UsuarioRecentePK() {}

	public UsuarioRecentePK(Integer idUsuario, Integer idEmpresa, Integer idCorrespondencia) {
		this.idUsuario = idUsuario;
		this.idEmpresa = idEmpresa;
		this.idCorrespondencia = idCorrespondencia;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The pattern-matching instanceof rejects null and other types and binds the cast in a
		// single step.
		if (!(o instanceof UsuarioRecentePK that)) return false;
		// Two keys are equal only when all three ids match, and a null id equals only a null id.
		return Objects.equals(idUsuario, that.idUsuario)
				&& Objects.equals(idEmpresa, that.idEmpresa)
				&& Objects.equals(idCorrespondencia, that.idCorrespondencia);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so equal keys share a hash code. A setter call
		// after the key is stored in a hashed set changes its hash.
		return Objects.hash(idUsuario, idEmpresa, idCorrespondencia);
	}
}
