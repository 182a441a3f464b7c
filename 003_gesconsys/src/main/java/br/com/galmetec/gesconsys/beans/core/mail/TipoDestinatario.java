/*
 * Kinds of email recipient, each with a fixed two-letter code.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

public enum TipoDestinatario {
	EMAIL_TO("TO"),
	EMAIL_CC("CC"),
	EMAIL_BCC("BC"); 
	
	
	private String code;
	
	private TipoDestinatario(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
}
