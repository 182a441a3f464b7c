/*
 * Numbering sequence kinds with fixed integer codes: 1 for CARTA and 2 for PROTOCOLO_INTERNO.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoNumeracao {

	CARTA(1),
	PROTOCOLO_INTERNO(2);

	private Integer code;

	private TipoNumeracao (Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}

}
