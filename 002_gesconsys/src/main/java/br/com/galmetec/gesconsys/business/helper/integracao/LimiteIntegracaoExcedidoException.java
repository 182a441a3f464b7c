package br.com.galmetec.gesconsys.business.helper.integracao;

import br.com.galmetec.gesconsys.exceptions.BusinessException;

/**
 * Exceção de negócio lançada quando uma chamada da integração BI excede o limite de
 * chamadas por hora da credencial.
 */
public class LimiteIntegracaoExcedidoException extends BusinessException {

    /**
     * Fixes the serialized form inherited from BusinessException.
     */
    private static final long serialVersionUID = 5570331290146651207L;

    /**
     * The message is passed unchanged to BusinessException.
     */
    public LimiteIntegracaoExcedidoException(String exceptionMsg) {
        super(exceptionMsg);
    }
}
