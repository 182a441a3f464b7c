/*
 * Composite key of setor_entidade_responsavel: a sector and a sequence number, so a sector can
 * have several responsibles told apart by sequencia. Neither field is generated, and @Data gives
 * equals and hashCode over both.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of setor_entidade_responsavel: the sector and the responsible's sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class SetorEntidadeResponsavelPK implements Serializable {

	private static final long serialVersionUID = 1707764494754676261L;

	@Column(name = "oid_setor", nullable = false)
	private Integer idSetor;

	@Column(name = "seq_responsavel", nullable = false)
	private Integer sequencia;

}
