/*
 * Composite key of configuracao_interface: company id, a page reference of up to 80 characters and
 * a flow type of up to 10. Lombok's equals and hashCode compare all three fields.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Embeddable
public class ConfiguracaoInterfacePK implements Serializable {

	private static final long serialVersionUID = 1226167125264088695L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "ref_page", nullable = false, length = 80)
	private String page;

	@Column(name = "ref_tipo_fluxo", nullable = false, length = 10)
	private String tipoFluxo;
	
}
