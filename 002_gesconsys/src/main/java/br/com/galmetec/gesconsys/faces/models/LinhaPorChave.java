package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Resolve o item de uma ação disparada por LINHA da tabela a partir da sua
 * CHAVE renderizada, casando-a contra a lista atual do model; se o item já não
 * está lá, cai num erro de negócio.
 */
public final class LinhaPorChave {

	private LinhaPorChave() {
	}

	/**
	 * @param atuais          lista vigente do model
	 * @param linha           valor injetado no submit — usado só se a chave faltar
	 * @param chaveDa         monta a chave de uma linha
	 * @param chaveRenderizada chave enviada via param (null/vazia cai no fallback)
	 */
	public static <T> T resolver(List<T> atuais, T linha, Function<T, String> chaveDa, String chaveRenderizada) {
		// The injected value is returned without checking it against the list, and it may be null.
		if (chaveRenderizada == null || chaveRenderizada.isBlank()) {
			return linha; // sem a chave renderizada, vale o injetado no submit
		}
		if (atuais != null) {
			for (T l : atuais) {
				// First match wins. Null rows are skipped, so chaveDa is never given null.
				if (l != null && Objects.equals(chaveRenderizada, chaveDa.apply(l))) {
					return l;
				}
			}
		}
		// Reached when the key is not found in the list, or the list is null.
		throw new BusinessException(
				"O anexo não está mais na lista (foi alterada por outra ação); a tabela foi atualizada.");
	}
}
