/*
 * Immutable error report: timestamp, status, error, exception, message and path.
 */
package br.com.galmetec.gesconsys.Exceptions;

public record DefaultError(String timestamp, int status, String error, String exception, String message, String path) {
	
}
