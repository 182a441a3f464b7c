package br.com.galmetec.gesconsys.beans.obrigacao;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Data;

/**
 * Key of obrigacao_lancamento: the posting sequence is unique within one obligation of one company.
 */
@Embeddable
@Data
public class ObrigacaoLancamentoPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	@Column(name = "seq_lancamento", nullable = false)
	private Integer sequencia;
}
