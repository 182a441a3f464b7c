/*
 * Serializable payload for an attachment tree node. Lombok generates accessors plus empty and
 * all-field constructors.
 */
package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TreeNodeAnexoData implements Serializable {

	private static final long serialVersionUID = -2418626581827892758L;
	
	/**
	 * The all-field constructor takes its arguments in declaration order: tipoEstrutura, nome,
	 * anexo, hierarquia.
	 */
	private String tipoEstrutura;
	private String nome;
	private Anexo anexo;
	private AnexoHierarquia hierarquia;

}
