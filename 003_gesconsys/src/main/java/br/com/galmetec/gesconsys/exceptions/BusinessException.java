/*
 * Unchecked exception for business-rule failures; the three constructors pass a message, a cause,
 * or both straight to RuntimeException.
 */
package br.com.galmetec.gesconsys.exceptions;

public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 8963284083138679488L;

	public BusinessException(String exceptionMsg) {
		super(exceptionMsg);
	}

	public BusinessException(Throwable cause) {
		super(cause);
	}

	public BusinessException(String exceptionMsg, Throwable cause) {
		super(exceptionMsg, cause);
	}

	
}
