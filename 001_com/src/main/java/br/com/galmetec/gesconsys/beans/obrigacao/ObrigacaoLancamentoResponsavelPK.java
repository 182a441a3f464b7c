/*
 * Composite primary key for ObrigacaoLancamentoResponsavel, made of four non-null Integer columns:
 * oid_empresa, oid_obrigacao, seq_lancamento and seq_responsavel. The entity also uses the first
 * three as join columns to reach its ObrigacaoLancamento, so seqResponsavel alone tells apart rows
 * under the same parent. Value equality over all four parts lets keys built separately match the
 * same row.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class ObrigacaoLancamentoResponsavelPK implements Serializable {

	private static final long serialVersionUID = -2636792458250572495L;
	
	@Column( name = "oid_empresa", nullable = false )
	private Integer idEmpresa;
	
	@Column( name = "oid_obrigacao", nullable = false )
    private Integer idObrigacao;

	@Column( name = "seq_lancamento", nullable = false )
	private Integer seqLancamento;
	
	@Column( name = "seq_responsavel", nullable = false )
	private Integer seqResponsavel;

	/**
	 * JPA needs this no-argument constructor to instantiate the embeddable. All four parts stay
	 * null until they are set.
	 */
	public ObrigacaoLancamentoResponsavelPK() {
	}
	
	public ObrigacaoLancamentoResponsavelPK(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqResponsavel) {
		this.idEmpresa = idEmpresa;
		this.idObrigacao = idObrigacao;
		this.seqLancamento = seqLancamento;
		this.seqResponsavel = seqResponsavel;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdObrigacao() {
		return idObrigacao;
	}

	public void setIdObrigacao(Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}

	public Integer getSeqLancamento() {
		return seqLancamento;
	}

	public void setSeqLancamento(Integer seqLancamento) {
		this.seqLancamento = seqLancamento;
	}

	public Integer getSeqResponsavel() {
		return seqResponsavel;
	}

	public void setSeqResponsavel(Integer seqResponsavel) {
		this.seqResponsavel = seqResponsavel;
	}

	/**
	 * Folds the four parts in declaration order with multiplier 31, using 0 for null. For example,
	 * (1, 2, 3, 4) goes 32, 994, 30817 and finally 955331.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idObrigacao == null) ? 0 : idObrigacao.hashCode());
		result = prime * result + ((seqLancamento == null) ? 0 : seqLancamento.hashCode());
		result = prime * result + ((seqResponsavel == null) ? 0 : seqResponsavel.hashCode());
		return result;
	}

	/**
	 * Returns true only when the other object has exactly this class and all four parts match,
	 * with null counting as equal to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObrigacaoLancamentoResponsavelPK other = (ObrigacaoLancamentoResponsavelPK) obj;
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
		if (seqLancamento == null) {
			if (other.seqLancamento != null)
				return false;
		} else if (!seqLancamento.equals(other.seqLancamento))
			return false;
		if (seqResponsavel == null) {
			if (other.seqResponsavel != null)
				return false;
		} else if (!seqResponsavel.equals(other.seqResponsavel))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ObrigacaoLancamentoResponsavelPK [idEmpresa=" + idEmpresa + ", idObrigacao=" + idObrigacao
				+ ", seqLancamento=" + seqLancamento + ", seqResponsavel=" + seqResponsavel + "]";
	}
}
