/*
 * Composite key of a signature template item: the template id plus the item's sequence within that
 * template.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@NoArgsConstructor
@AllArgsConstructor
public class ModeloAssinaturaItemPK implements Serializable {

	private static final long serialVersionUID = 6094483921175306612L;

	/**
	 * The same oid_modelo column that ModeloAssinatura generates from seq_table.
	 */
	@Column(name = "oid_modelo", nullable = false)
	private Integer idModelo;

	@Column(name = "seq_item", nullable = false)
	private Integer sequencia;

}
