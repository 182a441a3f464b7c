package br.com.galmetec.gesconsys.business.helper.integracao;

import br.com.galmetec.gesconsys.utils.ResetTokenUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Geração e conferência de chaves de integração externa (via API Key).
 *
 * <p>Cada chave tem duas partes separadas por ponto:</p>
 * <ul>
 *   <li><b>chave pública (identificador)</b> — 16 caracteres aleatórios que permitem
 *       identificar qual chave foi usada;</li>
 *   <li><b>segredo</b> — valor aleatório conhecido apenas uma vez, no instante da geração.</li>
 * </ul>
 *
 * <p>Para persistência é gerado apenas o <b>hash</b> do segredo. A chave completa recebida
 * tem a parte pública isolada para localizar o registro e o segredo conferido com
 * comparação em tempo constante.</p>
 */
public final class ChaveIntegracaoUtils {

    /**
     * Separador único entre a parte pública e o segredo (ponto).
     */
    public static final char SEPARADOR = '.';

    private static final int TAMANHO_CHAVE_PUBLICA = 16;

    private ChaveIntegracaoUtils() {
    }

    /**
     * Resultado da geração de uma nova chave.
     *
     * @param chavePublica identificador da chave
     * @param chaveCompleta valor integral mostrado uma única vez ({@code chavePublica + "." + segredo})
     * @param chaveHash hash a ser persistido no banco
     */
    public record ChaveGerada(String chavePublica, String chaveCompleta, String chaveHash) {
    }

    /**
     * Gera uma nova chave de integração.
     *
     * @return a chave gerada (pública, completa para exibição e hash para persistência)
     */
    public static ChaveGerada gerar() {
        // Assumes gerarToken returns at least 16 characters, otherwise substring throws. The
        // public part must never contain '.', because extraction splits at the first separator.
        String chavePublica = ResetTokenUtils.gerarToken().substring(0, TAMANHO_CHAVE_PUBLICA);
        // The secret is a separate token and only its hash is stored, so chaveCompleta cannot be
        // rebuilt after this call.
        String segredo = ResetTokenUtils.gerarToken();
        return new ChaveGerada(chavePublica, chavePublica + SEPARADOR + segredo, ResetTokenUtils.hash(segredo));
    }

    /**
     * Recupera a parte pública de uma chave recebida (usada para localizar o registro
     * correspondente).
     *
     * @param chaveRecebida chave informada na requisição
     * @return a parte pública, ou {@code null} se a chave estiver malformada
     */
    public static String extrairChavePublica(String chaveRecebida) {
        // Returns null for a null key, a key with no dot, or a key that starts or ends with a dot.
        // For "abc.def.ghi" the result is "abc".
        int separador = posicaoSeparador(chaveRecebida);
        return separador < 0 ? null : chaveRecebida.substring(0, separador);
    }

    /**
     * Recupera o segredo de uma chave recebida.
     *
     * @param chaveRecebida chave informada na requisição
     * @return o segredo, ou {@code null} se a chave estiver malformada
     */
    public static String extrairSegredo(String chaveRecebida) {
        int separador = posicaoSeparador(chaveRecebida);
        // Everything after the first dot is the secret, so "abc.def.ghi" yields "def.ghi".
        return separador < 0 ? null : chaveRecebida.substring(separador + 1);
    }

    /**
     * Confere o segredo contra a chave armazenada. A comparação ocorre sobre hashes, em
     * tempo constante, e não revela o segredo recebido caso a correspondência falhe.
     *
     * @param segredo segredo informado na requisição
     * @param hashArmazenado hash persistido na credencial
     * @return {@code true} se o segredo corresponder ao que produziu o hash armazenado
     */
    public static boolean segredoConfere(String segredo, String hashArmazenado) {
        // A missing value never matches, and nothing is hashed in that case.
        if (segredo == null || hashArmazenado == null) {
            return false;
        }
        // Uses the same hash function as gerar, so a correct secret produces the stored text
        // exactly.
        String hashRecebido = ResetTokenUtils.hash(segredo);
        if (hashRecebido == null) {
            return false;
        }
        // isEqual does not stop at the first differing byte, so response time reveals nothing
        // about how much of the hash matched.
        return MessageDigest.isEqual(
                hashRecebido.getBytes(StandardCharsets.UTF_8),
                hashArmazenado.getBytes(StandardCharsets.UTF_8));
    }

    private static int posicaoSeparador(String chaveRecebida) {
        if (chaveRecebida == null) {
            return -1;
        }
        // Exige identificador público não vazio e segredo não vazio.
        int separador = chaveRecebida.indexOf(SEPARADOR);
        // A result of -1 (no dot) or 0 (empty public part) is rejected, as is a dot in the last
        // position (empty secret).
        if (separador <= 0 || separador == chaveRecebida.length() - 1) {
            return -1;
        }
        return separador;
    }
}
