/*
 * Signature type values, each carrying a three-letter text code returned by getCode.
 */
package br.com.galmetec.gesconsys.beans.documentos;

public enum TipoAssinatura {
	
	ASSINATURA_DIGITAL("ASD"), ASSINATURA_DIGITALIZADA("ADG");
	
	private String code;
	
	private TipoAssinatura(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}

}
