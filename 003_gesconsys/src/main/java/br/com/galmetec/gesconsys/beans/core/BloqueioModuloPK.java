/*
 * Composite key of bloqueio_modulo made of company id and key id. Lombok generates value-based
 * equals and hashCode for it, as JPA key identity needs, plus empty and all-fields constructors.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class BloqueioModuloPK  implements Serializable  {

	private static final long serialVersionUID = 8656943160225400578L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_chave", nullable = false)
	private Integer idChave;

}
