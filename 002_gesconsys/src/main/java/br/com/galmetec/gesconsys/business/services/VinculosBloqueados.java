package br.com.galmetec.gesconsys.business.services;

import java.util.Map;

/**
 * Traduz o erro (ou uma de suas causas) no texto do vínculo cuja chave aparece
 * na mensagem.
 */
final class VinculosBloqueados {

	private VinculosBloqueados() {
	}

	/**
	 * Percorre a cadeia de causas e devolve o texto do primeiro vínculo cuja chave
	 * está contida na mensagem em minúsculas; {@code null} se nenhum casar.
	 */
	static String descrever(Throwable erro, Map<String, String> vinculos) {
		// Walks from the outermost error inward, and the first key found wins. When several keys
		// match one message, the map's iteration order decides. Messages are lowercased before
		// matching, so keys with capitals never match.
		for (Throwable causa = erro; causa != null; causa = causa.getCause()) {
			if (causa.getMessage() == null) {
				continue;
			}
			var mensagem = causa.getMessage().toLowerCase();
			for (var vinculo : vinculos.entrySet()) {
				if (mensagem.contains(vinculo.getKey())) {
					return vinculo.getValue();
				}
			}
		}
		return null;
	}
}
