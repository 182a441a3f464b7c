/*
 * Embeddable composite key of company id, demand id and version number; equality and hash use all
 * three fields, and JPA requires composite keys to be Serializable.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Embeddable
public class DemandaPK implements Serializable {

	private static final long serialVersionUID = -2504683449295250549L;

	@Column(name="oid_empresa", nullable=false)
	private Integer idEmpresa;
	
	@Column(name="oid_demanda", nullable=false)
	private Integer idDemanda;
	
	@Column(name="nro_versao")
	private Integer versao;
	
}
