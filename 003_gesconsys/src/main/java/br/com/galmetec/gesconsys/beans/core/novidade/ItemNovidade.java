/*
 * A serializable section entry holding a title and body text, with Lombok generating accessors and
 * equality.
 */
package br.com.galmetec.gesconsys.beans.core.novidade;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ItemNovidade implements Serializable {

	private static final long serialVersionUID = 1L;

	private String titulo;
	private String texto;

	public ItemNovidade(String titulo, String texto) {
		this.titulo = titulo;
		this.texto = texto;
	}

	/**
	 * Null, empty or whitespace-only titles give false.
	 */
	public boolean isDestacado() {
		return titulo != null && !titulo.isBlank();
	}

}
