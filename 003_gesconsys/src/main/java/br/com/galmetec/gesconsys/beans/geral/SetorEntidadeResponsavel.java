/*
 * Maps one row of setor_entidade_responsavel, a named contact with an e-mail, keyed by a composite
 * embedded id and linked lazily to its SetorEntidade. Accessors are written by hand. Equals,
 * hashCode and toString all use the same seven plain columns and leave out both the id and the
 * setor link.
 */
package br.com.galmetec.gesconsys.beans.geral;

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
@Table(name = "setor_entidade_responsavel")
public class SetorEntidadeResponsavel implements Serializable {

	private static final long serialVersionUID = 6287693876980484933L;

	/**
	 * Created with the instance, so a new object starts with a key object whose parts can be
	 * filled before persisting.
	 */
	@EmbeddedId
	private SetorEntidadeResponsavelPK id = new SetorEntidadeResponsavelPK();

	@Column(name = "des_nome", length = 60, nullable = false)
	private String nome;

	@Column(name = "des_email", length = 80, nullable = false)
	private String email;

	@Column(name = "oid_entidade", nullable = false)
	private Integer idEntidade;

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Read-only over oid_setor: Hibernate never writes this column from the field, so setSetor
	 * alone changes nothing stored in the database.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false)
	private SetorEntidade setor;

	public SetorEntidadeResponsavelPK getId() {
		return id;
	}

	public void setId(SetorEntidadeResponsavelPK id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getIdEntidade() {
		return idEntidade;
	}

	public void setIdEntidade(Integer idEntidade) {
		this.idEntidade = idEntidade;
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

	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	public SetorEntidade getSetor() {
		return setor;
	}

	public void setSetor(SetorEntidade setor) {
		this.setor = setor;
	}

	/**
	 * Combines the same seven fields that equals compares, in a fixed order. Each step computes
	 * result = 31 * result + field hash, with null counted as 0. Starting from 1, an object whose
	 * fields are all null gives 1 multiplied by 31 seven times, wrapped to int. Leaving out setor
	 * means hashing never loads the lazy link.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.datHorAlteracao == null) ? 0 : this.datHorAlteracao.hashCode());
		result = prime * result + ((this.datHorCadastro == null) ? 0 : this.datHorCadastro.hashCode());
		result = prime * result + ((this.email == null) ? 0 : this.email.hashCode());
		result = prime * result + ((this.idEntidade == null) ? 0 : this.idEntidade.hashCode());
		result = prime * result + ((this.idUsuarioIns == null) ? 0 : this.idUsuarioIns.hashCode());
		result = prime * result + ((this.idUsuarioUpd == null) ? 0 : this.idUsuarioUpd.hashCode());
		result = prime * result + ((this.nome == null) ? 0 : this.nome.hashCode());
		return result;
	}

	/**
	 * Equality is by field values, not by key. Two rows with different ids but the same name,
	 * e-mail, entity, audit dates and users compare equal. Only objects of exactly the same
	 * runtime class qualify, since getClass is compared rather than using instanceof.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		SetorEntidadeResponsavel other = (SetorEntidadeResponsavel) obj;
		// Each block treats two nulls as equal and a null against a value as different, returning
		// false at the first mismatch.
		if (this.datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		} else if (!this.datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (this.datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!this.datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (this.email == null) {
			if (other.email != null)
				return false;
		} else if (!this.email.equals(other.email))
			return false;
		if (this.idEntidade == null) {
			if (other.idEntidade != null)
				return false;
		} else if (!this.idEntidade.equals(other.idEntidade))
			return false;
		if (this.idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!this.idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (this.idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		} else if (!this.idUsuarioUpd.equals(other.idUsuarioUpd))
			return false;
		if (this.nome == null) {
			if (other.nome != null)
				return false;
		} else if (!this.nome.equals(other.nome))
			return false;
		return true;
	}

	/**
	 * Prints only the plain columns; id and setor are left out, so logging an instance does not
	 * load the lazy sector.
	 */
	@Override
	public String toString() {
		return "SetorEntidadeResponsavel [nome=" + this.nome + ", email=" + this.email + ", idEntidade="
				+ this.idEntidade + ", datHorCadastro=" + this.datHorCadastro + ", idUsuarioIns=" + this.idUsuarioIns
				+ ", datHorAlteracao=" + this.datHorAlteracao + ", idUsuarioUpd=" + this.idUsuarioUpd + "]";
	}

}
