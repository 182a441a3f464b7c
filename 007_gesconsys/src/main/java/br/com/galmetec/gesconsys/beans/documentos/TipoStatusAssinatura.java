/*
 * Signature status values, each carrying a three-letter text code returned by getCode.
 */
package br.com.galmetec.gesconsys.beans.documentos;

public enum TipoStatusAssinatura {
	
	PENDENTE("PEN"), ANDAMENTO("AND"), ENCERRADA("ENC");
	
	private String code;
	
	private TipoStatusAssinatura(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}

}
