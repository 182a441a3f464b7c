package br.com.galmetec.gesconsys.beans.obrigacao;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Data;

/**
 * Key of obrigacao_plano_acao: the plan sequence is unique within one posting of one obligation.
 */
@Embeddable
@Data
public class ObrigacaoPlanoAcaoPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	@Column(name = "seq_lancamento", nullable = false)
	private Integer seqLancamento;

	@Column(name = "seq_plano", nullable = false)
	private Integer sequencia;
}
