/*
 * Composite key for estrutura_contrato_obra, made of company, structure and work ids. Lombok
 * equals and hashCode cover all three ids.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode @ToString
@NoArgsConstructor
public class EstruturaContratoObraPK implements Serializable {

	private static final long serialVersionUID = -6791048836296400474L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;	

	@Column(name = "oid_estrutura", nullable = false)
	private Integer idEstrutura;

	@Column(name = "oid_obra", nullable = false)
	private Integer idObra;

}
