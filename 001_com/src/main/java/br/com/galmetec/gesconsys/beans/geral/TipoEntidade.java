/*
 * Five entity kinds, each tied to a fixed three-letter code that getCode returns.
 */
package br.com.galmetec.gesconsys.beans.geral;

public enum TipoEntidade {
	
	ENTIDADE_GERAL("ENT"),
	ORGAO("ORG"),
	PODER_CONCEDENTE("PDC"),
	PESSOA_JURIDICA("EMP"),
	PESSOA_FISICA("FIS");
	
	private String code;
	
	TipoEntidade(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
