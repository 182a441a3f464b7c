/*
 * Federation exception built on the project's BusinessException that takes only a message and
 * offers no cause constructor.
 */
package br.com.galmetec.gesconsys.business.helper.federacao;

import br.com.galmetec.gesconsys.exceptions.BusinessException;

public class FederacaoRecursoAusenteException extends BusinessException {
    private static final long serialVersionUID = -3480562927164512170L;

    public FederacaoRecursoAusenteException(String mensagem) {
        super(mensagem);
    }
}
