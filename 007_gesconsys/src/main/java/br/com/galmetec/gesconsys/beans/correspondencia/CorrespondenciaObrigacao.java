/*
 * JPA entity stored in table correspondencia_obrigacao, identified by the four-part embedded key
 * CorrespondenciaObrigacaoPK. It also records when the row was registered and which user inserted
 * it. It carries an ObrigacaoLctoVO that is never persisted. equals, hashCode and toString use
 * only the key and the two audit columns.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;

@Entity
@Table(name = "correspondencia_obrigacao")
public class CorrespondenciaObrigacao {

	@EmbeddedId
	private CorrespondenciaObrigacaoPK id = new CorrespondenciaObrigacaoPK();

	/**
	 * Because updatable is false, this value and idUsuarioIns must be set before the first
	 * persist; later changes to them are left out of UPDATE statements.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Not mapped to any column, so callers must fill it after loading. It is also left out of
	 * equals, hashCode and toString, so it never affects identity.
	 */
	@Transient
	private ObrigacaoLctoVO lancamento;

	public CorrespondenciaObrigacao() {
		super();
	}

	public CorrespondenciaObrigacaoPK getId() {
		return id;
	}

	public void setId(final CorrespondenciaObrigacaoPK id) {
		this.id = id;
	}

	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(final LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(final Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public ObrigacaoLctoVO getLancamento() {
		return lancamento;
	}

	public void setLancamento(final ObrigacaoLctoVO lancamento) {
		this.lancamento = lancamento;
	}

	/**
	 * Combines the same three fields that equals compares, with a null field contributing 0, so
	 * equal objects always produce equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		return result;
	}

	/**
	 * Two instances are equal only when key, timestamp and inserting user all match; two objects
	 * with the same key but different datHorCadastro compare unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaObrigacao other = (CorrespondenciaObrigacao) obj;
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
		return true;
	}

	@Override
	public String toString() {
		return "CorrespondenciaObrigacao [id=" + id + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + "]";
	}

}
