/*
 * Composite primary key embedded in CorrespondenciaObrigacao, made of four non-null Integer
 * columns: company, correspondence, obligation and a sequence number. It implements Serializable,
 * as JPA requires for id classes. equals and hashCode cover all four fields, so instances can
 * serve as persistence identity or map keys. getKeyTxt gives a compact text form of the same
 * values.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CorrespondenciaObrigacaoPK implements Serializable {

	/**
	 * Changing this constant makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 8648893834863405492L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	@Column(name = "seq_obrigacao", nullable = false)
	private Integer seqObrigacao;

	public CorrespondenciaObrigacaoPK() {
		super();
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(final Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(final Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}

	public Integer getIdObrigacao() {
		return idObrigacao;
	}

	public void setIdObrigacao(final Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}

	public Integer getSeqObrigacao() {
		return seqObrigacao;
	}

	public void setSeqObrigacao(final Integer seqObrigacao) {
		this.seqObrigacao = seqObrigacao;
	}

	/**
	 * Appends each non-null field in the order company, correspondence, obligation, sequence, with
	 * a colon after each of the first three. For example 1, 20, 300, 2 gives "1:20:300:2". Null
	 * fields are skipped without a placeholder, so a null sequence gives "1:20:300:" and all nulls
	 * give an empty string.
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		if (idCorrespondencia != null) {
			keyId.append(idCorrespondencia).append(":");
		}
		if (idObrigacao != null) {
			keyId.append(idObrigacao).append(":");
		}
		if (seqObrigacao != null) {
			keyId.append(seqObrigacao);
		}

		return keyId.toString();
	}

	/**
	 * Uses all four fields, with null counted as 0; the order differs from the declarations but
	 * stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idCorrespondencia == null) ? 0 : idCorrespondencia.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idObrigacao == null) ? 0 : idObrigacao.hashCode());
		result = prime * result + ((seqObrigacao == null) ? 0 : seqObrigacao.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so instances of a subclass never compare equal to
		// this class.
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaObrigacaoPK other = (CorrespondenciaObrigacaoPK) obj;
		if (idCorrespondencia == null) {
			if (other.idCorrespondencia != null)
				return false;
		} else if (!idCorrespondencia.equals(other.idCorrespondencia))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idObrigacao == null) {
			if (other.idObrigacao != null)
				return false;
		} else if (!idObrigacao.equals(other.idObrigacao))
			return false;
		if (seqObrigacao == null) {
			if (other.seqObrigacao != null)
				return false;
		} else if (!seqObrigacao.equals(other.seqObrigacao))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CorrespondenciaObrigacaoPK [idEmpresa=" + idEmpresa + ", idCorrespondencia=" + idCorrespondencia + ", idObrigacao=" + idObrigacao + ", seqObrigacao=" + seqObrigacao + "]";
	}

}
