package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Chave da relação entre uma versão da demanda e uma correspondência: a sequência é única dentro
 * da versão da demanda.
 */
@Embeddable
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class DemandaRelacaoCorrespondenciaPK implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer				idEmpresa;

	@Column(name = "oid_demanda", nullable = false)
	private Integer				idDemanda;

	@Column(name = "nro_versao", nullable = false)
	private Integer				versao;

	@Column(name = "seq_relacao", nullable = false)
	private Integer				sequencia;

}
