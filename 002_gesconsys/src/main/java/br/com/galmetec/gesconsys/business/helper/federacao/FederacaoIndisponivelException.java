/*
 * Unchecked exception carrying a message and an optional cause, so it can wrap a lower-level
 * failure without a throws clause.
 */
package br.com.galmetec.gesconsys.business.helper.federacao;

public class FederacaoIndisponivelException extends RuntimeException {
    private static final long serialVersionUID = 7724231677563748249L;

    public FederacaoIndisponivelException(String mensagem) {
        super(mensagem);
    }

    public FederacaoIndisponivelException(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
