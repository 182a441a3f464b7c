/*
 * Unchecked exception taking only a message, so it needs no throws clause and carries no cause.
 */
package br.com.galmetec.gesconsys.business.helper.federacao;

public class FederacaoRegistroAlteradoException extends RuntimeException {
    private static final long serialVersionUID = -2202249264880712818L;

    public FederacaoRegistroAlteradoException(String mensagem) {
        super(mensagem);
    }
}
