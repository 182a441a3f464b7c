/*
 * JPA entity for a link from one contractual obligation to another it refers to, keyed by an
 * embedded composite id and stamped with insert audit data. Both ends are lazy read-only
 * ObrigacaoContratual associations resolved from columns of the same row. The scalar
 * idObrigacaoRef is the field that writes the referenced obligation's column. The value methods
 * use only the four scalar fields.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;

import java.io.Serializable;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "obrigacao_referencia")
public class ObrigacaoReferencia implements Serializable {

	private static final long serialVersionUID = 644419194075616486L;

	/**
	 * The key is created with the entity, so its parts can be filled before the first persist.
	 */
	@EmbeddedId
	private ObrigacaoReferenciaPK id = new ObrigacaoReferenciaPK();

	/**
	 * This column is required and is also the read-only join column of referencia, so it is the
	 * only way this class stores the target.
	 */
	@Column(name = "oid_obrigacao_ref", nullable = false)
	private Integer idObrigacaoRef;

	/**
	 * The date and the user are fixed at insert and cannot be updated later.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * This link is built from oid_obrigacao and oid_empresa, both read-only here, so setObrigacao
	 * does not affect what is saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)})
	private ObrigacaoContratual obrigacao;

	/**
	 * It shares oid_empresa with obrigacao, so both ends always resolve within the same company
	 * value.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_obrigacao_ref", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)})
	private ObrigacaoContratual referencia;

	public ObrigacaoReferenciaPK getId() {
		return id;
	}

	public void setId(ObrigacaoReferenciaPK id) {
		this.id = id;
	}

	public Integer getIdObrigacaoRef() {
		return idObrigacaoRef;
	}

	public void setIdObrigacaoRef(Integer idObrigacaoRef) {
		this.idObrigacaoRef = idObrigacaoRef;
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

	public ObrigacaoContratual getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(ObrigacaoContratual obrigacao) {
		this.obrigacao = obrigacao;
	}

	public ObrigacaoContratual getReferencia() {
		return referencia;
	}

	public void setReferencia(ObrigacaoContratual referencia) {
		this.referencia = referencia;
	}

	/**
	 * Only the four scalar fields are hashed, so the lazy associations are never touched; changing
	 * any of those fields changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idObrigacaoRef == null) ? 0 : idObrigacaoRef.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		return result;
	}

	/**
	 * The fields match those of hashCode, so equal objects always hash alike, and objects of
	 * different runtime classes are never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObrigacaoReferencia other = (ObrigacaoReferencia) obj;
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
		if (idObrigacaoRef == null) {
			if (other.idObrigacaoRef != null)
				return false;
		} else if (!idObrigacaoRef.equals(other.idObrigacaoRef))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		return true;
	}

	/**
	 * It prints only the scalar fields, so it never reaches the lazy associations.
	 */
	@Override
	public String toString() {
		return "CorrespondenciaReferencia [id=" + id + ", idObrigacaoRef=" + idObrigacaoRef + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + "]";
	}

}
