/*
 * Embeddable composite key of demanda_historico: company, demanda, version number and sequence,
 * all declared non-null. Lombok supplies both constructors and value-based equals/hashCode, which
 * JPA uses to compare key instances.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The primary key class for the demanda_historico database table.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class DemandaHistoricoPK implements Serializable {

	private static final long serialVersionUID = -3867909102270586245L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_demanda", nullable = false)
	private Integer idDemanda;

	@Column(name = "nro_versao", nullable = false)
	private Integer versao;

	@Column(name = "seq_historico", nullable = false)
	private Integer sequencia;
}
