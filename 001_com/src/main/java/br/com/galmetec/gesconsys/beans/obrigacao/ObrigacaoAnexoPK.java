/*
 * Composite key embedded in obrigacao_anexo with three parts. Lombok @Data compares all of them in
 * equals and hashCode, so two keys match only when every field matches.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of obrigacao_anexo: the company, the obligation and the attachment sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class ObrigacaoAnexoPK implements Serializable {

	private static final long serialVersionUID = 2232395377878438275L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	/**
	 * The sequence counts attachments inside a single company and obligation pair. It is not a key
	 * on its own.
	 */
	@Column(name = "seq_anexo", nullable = false)
	private Integer sequencia;

}
