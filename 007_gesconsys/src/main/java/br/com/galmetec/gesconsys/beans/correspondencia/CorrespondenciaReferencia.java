/*
 * JPA entity for correspondencia_ref_item that links two Correspondencia rows of the same company:
 * the one in the row's oid_correspondencia column and the one in idCorrespReferencia. Both links
 * are lazy, read-only joins sharing oid_empresa, so only the Integer columns are written. The
 * hand-written equals, hashCode and toString use just the key and the three scalar columns, which
 * leaves the associations untouched.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Amarra uma correspondência a outra.
 */
@Entity
@Table(name = "correspondencia_ref_item")
public class CorrespondenciaReferencia implements Serializable {

	/** Atributo {@value} */
	private static final long serialVersionUID = 644419194075616486L;

	/**
	 * Never null on a new instance. setId(null) is still allowed, and equals and hashCode then
	 * treat the key as null.
	 */
	@EmbeddedId
	private CorrespondenciaReferenciaPK id = new CorrespondenciaReferenciaPK();

	@Column(name = "oid_corresp_referencia", nullable = false)
	private Integer idCorrespReferencia;

	/**
	 * Not updatable, so it must be set before the first persist, and later changes to it never
	 * reach an UPDATE.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// Both join columns are read-only, so this association follows the row's column
			// values, and assigning another Correspondencia does not change the row.
			@JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false) })
	private Correspondencia correspondencia;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// Shares oid_empresa with the other link, so the referenced correspondence is looked
			// up in the same company, using idCorrespReferencia as its id.
			@JoinColumn(name = "oid_corresp_referencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false) })
	private Correspondencia referencia;

	/**
	 * Métodos Getters e Setters.
	 */

	public CorrespondenciaReferenciaPK getId() {
		return id;
	}

	public void setId(CorrespondenciaReferenciaPK id) {
		this.id = id;
	}

	public Integer getIdCorrespReferencia() {
		return idCorrespReferencia;
	}

	public void setIdCorrespReferencia(Integer idCorrespReferencia) {
		this.idCorrespReferencia = idCorrespReferencia;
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

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public Correspondencia getReferencia() {
		return referencia;
	}

	public void setReferencia(Correspondencia referencia) {
		this.referencia = referencia;
	}

	/**
	 * Métodos sobrescritos.
	 */

	@Override
	public int hashCode() {
		// Uses the same four fields as equals with the multiply-by-31 scheme, where null hashes as
		// 0, so equal objects always get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idCorrespReferencia == null) ? 0 : idCorrespReferencia.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance never equals an object of a
		// subclass.
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaReferencia other = (CorrespondenciaReferencia) obj;
		// A field that is null on this object matches only null on the other, and the first
		// mismatch returns false.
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
		if (idCorrespReferencia == null) {
			if (other.idCorrespReferencia != null)
				return false;
		} else if (!idCorrespReferencia.equals(other.idCorrespReferencia))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out both associations, so printing does not touch the lazy references.
		return "CorrespondenciaReferencia [id=" + id + ", idCorrespReferencia=" + idCorrespReferencia
				+ ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + "]";
	}

}
