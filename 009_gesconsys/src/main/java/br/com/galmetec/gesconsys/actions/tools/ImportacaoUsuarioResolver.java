package br.com.galmetec.gesconsys.actions.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Resolve uma célula da planilha de importação de usuários contra um
 * catálogo de registros extraído da base.
 * <p>
 * Regras:
 * <ul>
 *   <li>comparação exata primeiro; se houver ao menos uma coincidência exata,
 *       ela prevalece e a busca por início de nome não é aplicada;</li>
 *   <li>na ausência de coincidência exata, aplica comparação por início de nome
 *       (prefixo) quando a coluna permitir;</li>
 *   <li>com a regra da tabela de usuário, múltiplos resultados são ambíguos;
 *       sem ela, escolhe-se o primeiro encontrado.</li>
 * </ul>
 * <p>
 * É composição pura, sem Spring/JPA: os registros vêm já consultados pelo
 * chamador, o que mantém a regra testável de forma isolada.
 */
public class ImportacaoUsuarioResolver {

	public enum Situacao {
		ENCONTRADO, NAO_ENCONTRADO, AMBIGUO
	}

	/**
	 * Resultado da resolução:
	 * <ul>
	 *   <li>{@link Situacao#ENCONTRADO} - {@code idUsuario} preenchido; {@code candidatos}
	 *       contém exatamente esse id;</li>
	 *   <li>{@link Situacao#NAO_ENCONTRADO} - nenhuma coincidência (após exato e, se
	 *       aplicável, prefixo);</li>
	 *   <li>{@link Situacao#AMBIGUO} - mais de uma coincidência; {@code candidatos}
	 *       lista todos os ids resolvidos para que o chamador formate a mensagem.</li>
	 * </ul>
	 */
	public static class Resultado {

		private final Situacao situacao;
		private final Integer idUsuario;
		private final List<Integer> candidatos;

		private Resultado(Situacao situacao, Integer idUsuario, List<Integer> candidatos) {
			this.situacao = situacao;
			this.idUsuario = idUsuario;
			this.candidatos = candidatos;
		}

		static Resultado encontrado(Integer id) {
			return new Resultado(Situacao.ENCONTRADO, id, List.of(id));
		}

		static Resultado naoEncontrado() {
			return new Resultado(Situacao.NAO_ENCONTRADO, null, List.of());
		}

		static Resultado ambiguo(List<Integer> candidatos) {
			return new Resultado(Situacao.AMBIGUO, null, candidatos);
		}

		public Situacao getSituacao() {
			return situacao;
		}

		public Integer getIdUsuario() {
			return idUsuario;
		}

		public List<Integer> getCandidatos() {
			return candidatos;
		}
	}

	/**
	 * Resolve a célula contra o catálogo, aplicando o fallback de prefixo apenas
	 * quando nenhuma coincidência exata ocorre.
	 *
	 * @param candidatos           registros do catálogo; a coluna 0 é o id e as
	 *                             demais são os campos de comparação
	 * @param valorCelula          valor da célula
	 * @param compararPorPrefixo   se a coluna aceita comparação por início de nome
	 * @param regraTabelaUsuario   quando {@code true}, múltiplas coincidências são
	 *                             um estado ambíguo; quando {@code false}, escolhe
	 *                             a primeira coincidência
	 */
	public Resultado resolve(List<Object[]> candidatos, Object valorCelula, boolean compararPorPrefixo,
			boolean regraTabelaUsuario) {
		// A blank string cell is not caught here. It can still match exactly, but never by prefix.
		if (candidatos == null || candidatos.isEmpty() || valorCelula == null) {
			return Resultado.naoEncontrado();
		}

		// comparação exata; se houver ao menos uma, prevalece e não aplica prefixo
		List<Integer> exatas = new ArrayList<>();
		// Ids are deduplicated in first-seen order, so several rows or fields with the same id
		// count once. That order also decides which id wins when ambiguity is allowed.
		for (Object[] row : candidatos) {
			if (casaExato(row, valorCelula)) {
				Integer id = toId(row[0]);
				if (!exatas.contains(id)) {
					exatas.add(id);
				}
			}
		}
		// Any exact result, even an ambiguous one, ends the search; the prefix pass runs only when
		// no exact match exists.
		Resultado frutoExato = decide(exatas, regraTabelaUsuario);
		if (frutoExato != null) {
			return frutoExato;
		}

		// fallback: comparação por início de nome (prefixo), somente quando permitido
		if (compararPorPrefixo) {
			List<Integer> porPrefixo = new ArrayList<>();
			for (Object[] row : candidatos) {
				if (casaPrefixo(row, valorCelula)) {
					Integer id = toId(row[0]);
					if (!porPrefixo.contains(id)) {
						porPrefixo.add(id);
					}
				}
			}
			Resultado frutoPrefixo = decide(porPrefixo, regraTabelaUsuario);
			if (frutoPrefixo != null) {
				return frutoPrefixo;
			}
		}

		return Resultado.naoEncontrado();
	}

	/**
	 * Decide o resultado a partir da lista de ids coincidentes numa passada de
	 * comparação; {@code null} quando vazia, para a próxima passada prosseguir.
	 */
	private Resultado decide(List<Integer> ids, boolean regraTabelaUsuario) {
		if (ids.isEmpty()) {
			return null;
		}
		// Without regraTabelaUsuario the first id wins. For example, matches [7, 3] resolve to 7.
		if (ids.size() > 1 && regraTabelaUsuario) {
			// mais de um registro coincidente com a regra da tabela de usuário
			return Resultado.ambiguo(ids);
		}
		return Resultado.encontrado(ids.get(0));
	}

	/**
	 * Igualdade entre a célula e algum campo de comparação não nulo do registro.
	 */
	private boolean casaExato(Object[] row, Object valorCelula) {
		for (int idxCell = 1; idxCell < row.length; idxCell++) {
			// Uses equals with no trimming, case folding or numeric widening. A spreadsheet Double
			// 5.0 does not equal a catalog Integer 5.
			if (row[idxCell] != null && row[idxCell].equals(valorCelula)) {
				return true;
			}
		}
		return false;
	}

	private boolean casaPrefixo(Object[] row, Object valorCelula) {
		// Prefix matching is on trimmed, upper-cased text, so "ana" matches "ANA PAULA". It
		// matches any comparison field, not only a name.
		String alvo = valorCelula.toString().trim().toUpperCase();
		if (alvo.isEmpty()) {
			return false;
		}
		for (int idxCell = 1; idxCell < row.length; idxCell++) {
			if (row[idxCell] == null) {
				continue;
			}
			String valor = row[idxCell].toString().trim().toUpperCase();
			if (!valor.isEmpty() && valor.startsWith(alvo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restringe o catálogo de candidatos aos registros permitidos, casados pelo
	 * id do registro. Quando não há restrição (conjunto nulo ou vazio),
	 * o catálogo é devolvido inalterado.
	 * assume: a coluna 0 de cada registro é o id da entidade (mesma convenção do
	 * método {@link #resolve}).
	 */
	public List<Object[]> filtraPorIdsPermitidos(List<Object[]> candidatos, Set<Integer> idsPermitidos) {
		if (candidatos == null || candidatos.isEmpty() || idsPermitidos == null || idsPermitidos.isEmpty()) {
			return candidatos;
		}
		List<Object[]> filtradas = new ArrayList<>();
		for (Object[] row : candidatos) {
			// Rows with no columns or a null id are dropped whenever a restriction applies.
			if (row.length != 0 && row[0] != null && idsPermitidos.contains(toId(row[0]))) {
				filtradas.add(row);
			}
		}
		return filtradas;
	}

	/**
	 * Gera o login a partir do nome completo: primeiro e último nome, em
	 * minúsculas. Único nome devolve o próprio nome em minúsculas; nulo ou em
	 * branco devolve nulo.
	 */
	public String geraLogin(String nomeCompleto) {
		if (nomeCompleto == null) {
			return null;
		}
		String nome = nomeCompleto.trim();
		if (nome.isEmpty()) {
			return null;
		}
		// Splits on any run of whitespace. For example, "  Primeiro Meio Ultimo " gives
		// "primeiro.ultimo".
		String[] partes = nome.split("\\s+");
		if (partes.length > 1) {
			return (partes[0] + "." + partes[partes.length - 1]).toLowerCase();
		}
		return nome.toLowerCase();
	}

	/**
	 * Ajusta o login para um nome ainda não ocupado: enquanto o login base já estiver
	 * em uso, anexa um sufixo numérico sequencial (base2, base3, ...). Com qualquer
	 * argumento nulo, devolve o login base sem alteração.
	 */
	public String desambiguaLogin(String loginBase, Predicate<String> jaExiste) {
		if (loginBase == null || jaExiste == null) {
			return loginBase;
		}
		if (!jaExiste.test(loginBase)) {
			return loginBase;
		}
		// The first taken login becomes base2. The loop has no upper bound and ends only when the
		// predicate reports a free login.
		int sufixo = 2;
		while (jaExiste.test(loginBase + sufixo)) {
			sufixo++;
		}
		return loginBase + sufixo;
	}

	/** Converte o primeiro campo do catálogo (id) em {@link Integer}. */
	private Integer toId(Object chave) {
		if (chave == null) {
			return null;
		}
		if (chave instanceof Number) {
			// Numeric ids are truncated by intValue, so 12.0 becomes 12.
			return ((Number) chave).intValue();
		}

		// Text ids are trimmed and parsed; non-numeric text throws NumberFormatException.
		return Integer.valueOf(chave.toString().trim());
	}

}
