/*
 * Lists the section kinds, each with a Portuguese display name, and maps free-form section titles
 * onto them.
 */
package br.com.galmetec.gesconsys.beans.core.novidade;

public enum TipoSecaoNovidade {
	NOVIDADE("Novidades"),
	MELHORIA("Melhorias"),
	CORRECAO("Correções"),
	OUTRA("Outros");

	private final String descricao;

	private TipoSecaoNovidade(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}

	// Classifica a seção pelo título; títulos não reconhecidos caem em OUTRA
	public static TipoSecaoNovidade fromTitulo(String titulo) {
		if (titulo == null) {
			return OUTRA;
		}
		String texto = titulo.toLowerCase();
		// Checks run in order, so "Novidades e correções" becomes NOVIDADE; lowercasing uses the
		// default locale.
		if (texto.contains("novo") || texto.contains("novidade")) {
			return NOVIDADE;
		}
		if (texto.contains("melhoria")) {
			return MELHORIA;
		}
		// "Correções" matches through the "corre" prefix.
		if (texto.contains("corre")) {
			return CORRECAO;
		}
		return OUTRA;
	}

}
