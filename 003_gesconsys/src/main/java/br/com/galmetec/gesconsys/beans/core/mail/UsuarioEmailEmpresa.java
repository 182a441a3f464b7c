/*
 * JPA entity for the usuario_email_empresa table, keyed by an embedded composite id. It holds a
 * modules string, the insert timestamp and inserting user, and a read-only lazy link to the user
 * row referenced by oid_usuario. The two audit columns are non-null and insert-only: a null there
 * fails the insert, and later changes are never written. equals and hashCode use the key, the
 * modules and both audit values but not the user association, so comparing instances never touches
 * the lazily loaded user.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name="usuario_email_empresa")
public class UsuarioEmailEmpresa implements Serializable {

	private static final long serialVersionUID = 1001890385513252296L;

	/**
	 * Starts as a fresh key object, so getId() on a new entity is non-null unless setId(null) is
	 * called.
	 */
	@EmbeddedId
	private UsuarioEmailEmpresaPK id = new UsuarioEmailEmpresaPK();

	/**
	 * Optional text of at most 100 characters.
	 */
	@Column(name="ind_modulos", length=100)
	private String modulos;

	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;

	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns;

	/**
	 * Loaded on first access rather than with the row. Because it is neither insertable nor
	 * updatable, setUsuario never changes oid_usuario in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName="oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	public UsuarioEmailEmpresa() {
		super();
	}

	public UsuarioEmailEmpresaPK getId() {
		return id;
	}

	public void setId(UsuarioEmailEmpresaPK id) {
		this.id = id;
	}

	public String getModulos() {
		return modulos;
	}

	public void setModulos(String modulos) {
		this.modulos = modulos;
	}

	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	/**
	 * All four fields feed the hash, so changing any of them while the entity sits in a hash-based
	 * collection leaves it under a stale hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((modulos == null) ? 0 : modulos.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UsuarioEmailEmpresa other = (UsuarioEmailEmpresa) obj;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (modulos == null) {
			if (other.modulos != null)
				return false;
		} else if (!modulos.equals(other.modulos))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UsuarioEmailEmpresa [id=" + id + ", modulos=" + modulos
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns="
				+ idUsuarioIns + "]";
	}
}
