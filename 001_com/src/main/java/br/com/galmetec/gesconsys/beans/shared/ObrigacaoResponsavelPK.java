/*
 * Composite key embedded in obrigacao_responsavel. It is Serializable for JPA, and Lombok
 * generates equality over the company, the obligation and the sequence together.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of obrigacao_responsavel: the company, the obligation and the responsible's sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class ObrigacaoResponsavelPK implements Serializable {

	private static final long serialVersionUID = 2434294396619761106L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	/**
	 * The sequence only identifies a responsible combined with both preceding columns, so all
	 * three must be set.
	 */
	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

}
