/*
 * Embeddable composite key of ObrigacaoItem, made of company, obligation and item sequence, all
 * declared non-null; @Data supplies equals and hashCode over these three values, which JPA uses to
 * compare identities.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
@Embeddable
public class ObrigacaoItemPK implements Serializable {

	/*-------------------------------------------------------------------
	 *							Atributos 						
	 *------------------------------------------------------------------- 
	 */
	@Serial
	private static final long serialVersionUID = 7451556671716061793L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	/**
	 * Tells apart the items of one obligation within one company.
	 */
	@Column(name = "seq_item", nullable = false)
	private Integer sequencia;

}
