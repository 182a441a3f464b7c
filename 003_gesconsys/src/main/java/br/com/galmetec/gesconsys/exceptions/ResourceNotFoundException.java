/*
 * Unchecked exception that only carries a message to RuntimeException.
 */
package br.com.galmetec.gesconsys.exceptions;

public class ResourceNotFoundException extends RuntimeException {

	public ResourceNotFoundException(String message) {
		super(message);
	}
	
	
	
}
