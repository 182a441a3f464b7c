/*
 * Groups items under one section type and display title; the item list starts empty, and
 * ReleaseNote reads its type and emptiness.
 */
package br.com.galmetec.gesconsys.beans.core.novidade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SecaoNovidade implements Serializable {

	private static final long serialVersionUID = 1L;

	private TipoSecaoNovidade tipo;
	private String titulo;
	private List<ItemNovidade> itens = new ArrayList<>();

	public SecaoNovidade(TipoSecaoNovidade tipo, String titulo) {
		this.tipo = tipo;
		this.titulo = titulo;
	}

	/**
	 * ReleaseNote treats an empty section as missing.
	 */
	public boolean isVazia() {
		return itens.isEmpty();
	}

}
