package br.com.galmetec.gesconsys.beans.seguranca;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Regra de negócio do sistema de segurança para permissões de correspondência.
 *
 * <p>
 * Uma mesma funcionalidade lógica de correspondência (ex.: consultar
 * correspondências) gera <b>duas</b> chaves de permissão: uma para
 * correspondências de entrada/recebidas (<code>_REC</code>) e outra para
 * correspondências de saída/enviadas (<code>_ENV</code>), além de uma chave
 * "genérica" (sem sufixo).
 * </p>
 */
public final class PermissaoCorrespondencia {

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private PermissaoCorrespondencia() {
	}

	/**
	 * Sufixo anexado à chave base para permissões de correspondências de
	 * entrada/recebidas.
	 */
	public static final String SUFIXO_RECEBIDAS = "_REC";

	/**
	 * Sufixo anexado à chave base para permissões de correspondências de
	 * saída/enviadas.
	 */
	public static final String SUFIXO_ENVIADAS = "_ENV";

	/**
	 * Mapeamento de uma variante de permissão: o nome base (sem sufixo), o nome
	 * "genérico" (quando houver) e a descrição "genérica" correspondente.
	 *
	 * @param nomeBase     nome base da permissão, sem sufixo (usado para gerar
	 *                     <code>nomeBase + _REC</code> e <code>nomeBase + _ENV</code>)
	 * @param nomeGenerico nome "genérico", ou <code>null</code> quando não há
	 * @param descricaoGenerica descrição "genérica" correspondente
	 */
	public record Variante(String nomeBase, String nomeGenerico, String descricaoGenerica) {
	}

	/**
	 * Lista de variantes de permissões de correspondência.
	 */
	public static final List<Variante> VARIANTES = List.of(
			new Variante("CONSULTAR_CORRESPONDENCIAS", null, "Consultar correspondências"),
			new Variante("INCLUIR_CORRESPONDENCIA", null, "Adicionar correspondência"),
			new Variante("ALTERAR_CORRESPONDENCIA", null, "Alterar correspondência"),
			new Variante("VISUALIZAR_CORRESPONDENCIA", null, "Visualizar correspondência"),
			new Variante("REMOVER_CORRESPONDENCIA", null, "Remover correspondência"),
			new Variante("INCLUIR_ANEXO_CORRESPONDENCIA", null, "Incluir Anexo correspondência"),
			new Variante("APROVADORES_INCLUIR_APROVADOR", null, "Aprovadores - Incluir aprovador"),
			new Variante("APROVADORES_REMOVER_APROVADOR", null, "Aprovadores - Remover aprovador"),
			new Variante("REMOVER_ANEXO_CORRESPONDENCIA", null, "Remover Anexo correspondência"),
			new Variante("REMOVER_NUMERO_MINUTA", null, "Remover número da minuta"),
			new Variante("REABRIR_CORRESPONDENCIA", null, "Reabrir correspondência"),
			new Variante("IMPORTAR_CORRESPONDENCIAS", null, "Importar correspondências"),
			new Variante("ASSINAR_CORRESPONDENCIA", null, "Assinar correspondência"),
			new Variante("PROTOCOLAR_CORRESPONDENCIA", "PROTOCOLAR_CORRESPONDENCIA", "Protocolar correspondência"),
			new Variante("ENCERRAR_CORRESPONDENCIA", "ENCERRAR_CORRESPONDENCIA", "Encerrar correspondência"),
			new Variante("ALTERAR_RESPONSAVEL_RESPOSTA", "ALTERAR_RESPONSAVEL_RESPOSTA", "Alterar responsável resposta"),
			new Variante("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", "APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", "Aprovar dilação/extensão prazos - Geral"),
			new Variante("APROVAR_EXTENSAO_PRAZOS_PODER_CONC", "APROVAR_EXTENSAO_PRAZOS_PODER_CONC", "Aprovar dilação/extensão prazos - Poder Concedente"),
			new Variante("ALTERAR_ASSINADOR", "ALTERAR_ASSINADOR", "Assinatura Digital - Alterar/Atribuir"),
			new Variante("ASSINAR_CORRESPONDENCIAS", "ASSINAR_CORRESPONDENCIAS", "Assinar Correspondências"),
			new Variante("GERAR_NUMERO_MINUTA", "GERAR_NUMERO_MINUTA", "Gerar número da minuta"),
			new Variante("GERAR_NUMERO_MINUTA_PODER_CONC", "GERAR_NUMERO_MINUTA_PODER_CONC", "Gerar número da minuta - Poder concedente"));

	/**
	 * Índice (derivado de {@link #VARIANTES}) para resolução rápida: o nome
	 * genérico e/ou a descrição genérica resolvem para o nome base da variante.
	 */
	private static final Map<String, String> BASE_POR_CHAVE = new HashMap<>();

	static {
		// Both the description and the generic name index to the same base name. If two variants
		// shared a key, the later one in VARIANTES would overwrite the earlier.
		for (Variante variante : VARIANTES) {
			BASE_POR_CHAVE.put(variante.descricaoGenerica(), variante.nomeBase());
			// Variants without a generic name can be found only by their description. Skipping
			// null also keeps a null key out of the index.
			if (variante.nomeGenerico() != null) {
				BASE_POR_CHAVE.put(variante.nomeGenerico(), variante.nomeBase());
			}
		}
	}

	/**
	 * Resolve a permissão correta de correspondências quando aplicável, conforme
	 * o filtro de classe <code>COR</code> (recebidas) ou <code>COE</code> (enviadas).
	 *
	 * @param nomeOuDescricaoPermissao nome ou descrição da permissão
	 * @param filtroClasseObj          filtro da classe
	 * @return o nome da permissão resolvida quando aplicável, caso contrário o próprio valor de entrada
	 */
	public static String resolve(String nomeOuDescricaoPermissao, String filtroClasseObj) {
		// A null filter returns even known keys unchanged. The caller then gets the generic key,
		// not a suffixed one.
		if (null == nomeOuDescricaoPermissao || null == filtroClasseObj) {
			return nomeOuDescricaoPermissao;
		}

		// Lookup is exact and case-sensitive. A base name that is not also a generic name is not a
		// key, so "CONSULTAR_CORRESPONDENCIAS" comes back unchanged. Only "Consultar
		// correspondências" resolves.
		String nomeBase = BASE_POR_CHAVE.get(nomeOuDescricaoPermissao);
		if (null == nomeBase) {
			return nomeOuDescricaoPermissao; // não é uma das chaves conhecidas
		}

		// Only the exact values "COR" and "COE" add a suffix. For example, "Protocolar
		// correspondência" with "COR" gives "PROTOCOLAR_CORRESPONDENCIA_REC", and with "COE" gives
		// "PROTOCOLAR_CORRESPONDENCIA_ENV".
		if (filtroClasseObj.equals("COR")) {
			return nomeBase + SUFIXO_RECEBIDAS; // _REC
		} else if (filtroClasseObj.equals("COE")) {
			return nomeBase + SUFIXO_ENVIADAS; // _ENV
		}

		// Any other filter value leaves even a known key unresolved.
		return nomeOuDescricaoPermissao;
	}

	/**
	 * Indica se a chave informada é uma permissão de correspondências coberta
	 * por esta regra.
	 *
	 * @param nomeOuDescricaoPermissao nome ou descrição da permissão
	 * @return <code>true</code> quando a chave bate com alguma variante; <code>false</code> caso contrário
	 */
	public static Boolean hasVariantes(String nomeOuDescricaoPermissao) {
		// A null key is reported as not covered rather than looked up.
		if (null == nomeOuDescricaoPermissao) {
			return false;
		}
		return BASE_POR_CHAVE.containsKey(nomeOuDescricaoPermissao);
	}

	/**
	 * Calcula as chaves genéricas a sintetizar: para cada variante em que pelo
	 * menos um dos dois sufixos está presente, devolve tanto a descrição genérica
	 * quanto o nome genérico (quando houver).
	 *
	 * @param nomeVariantePresente predicado que indica se uma chave (nome de
	 *                             permissão, incluindo o sufixo) está presente
	 * @return as chaves genéricas (descrição e nome) a sintetizar, na ordem das
	 *         variantes
	 */
	public static List<String> chavesGenericasParaSintetizar(Predicate<String> nomeVariantePresente) {
		// A new mutable list is built on each call. It is empty when no suffixed name is present.
		List<String> chaves = new ArrayList<>();
		for (Variante variante : VARIANTES) {
			// The predicate receives the suffixed names. Because of short-circuiting, the _ENV
			// name is not tested when the _REC name already matches.
			boolean presente = nomeVariantePresente.test(variante.nomeBase() + SUFIXO_RECEBIDAS)
					|| nomeVariantePresente.test(variante.nomeBase() + SUFIXO_ENVIADAS);
			if (!presente) {
				continue;
			}
			// The description comes first, then the generic name if there is one. For example, a
			// present "ENCERRAR_CORRESPONDENCIA_ENV" adds "Encerrar correspondência" and then
			// "ENCERRAR_CORRESPONDENCIA".
			chaves.add(variante.descricaoGenerica());
			if (variante.nomeGenerico() != null) {
				chaves.add(variante.nomeGenerico());
			}
		}
		return chaves;
	}

}
