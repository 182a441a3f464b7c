/*
 * Embeddable composite key of objective id and attachment id; Lombok generates equals and hashCode
 * over both, which JPA uses to compare keys, and the no-argument constructor JPA needs.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chave composta da ligação entre objetivo de demanda e anexo.
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DemandaObjetivoModeloAnexoPK implements Serializable {

	private static final long serialVersionUID = 5389127401837465920L;

	@Column(name = "oid_objetivo_demanda")
	private Integer idObjetivo;

	@Column(name = "oid_anexo")
	private Integer idAnexo;

}
