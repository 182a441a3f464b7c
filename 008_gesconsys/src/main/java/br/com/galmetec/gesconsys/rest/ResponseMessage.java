/*
 * Mutable holder for one text message, sent back as a REST response body.
 */
package br.com.galmetec.gesconsys.rest;

/**
 * Mensagem de retorno dos REST Services.
 */
public class ResponseMessage {

	private String message;

	public ResponseMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
