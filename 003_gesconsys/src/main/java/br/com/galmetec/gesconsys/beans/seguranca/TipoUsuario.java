/*
 * Lists the user access kinds, each tied to a one-letter code, with a lookup from code back to
 * constant.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

/**
 * Aqui sao os tipos de usuarios possiveis
 */
public enum TipoUsuario {

	ACESSO_NORMAL("N"),
	ACESSO_SSO("S"),
	ACESSO_EXTERNO("E"),
	ACESSO_DEMANDA_PUBLICA("P"),
	ACESSO_DEMANDA_PRIVADA("R"),
	ACESSO_EXTERNO_API("A"),
	ACESSO_EXTERNO_AD("L")
	;
	
	private String code;
	
	private TipoUsuario(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	/**
	 * Matching ignores case, so "s" yields ACESSO_SSO; a null or unmatched code returns null.
	 */
	public static TipoUsuario fromString(String code) {
		for (TipoUsuario b : TipoUsuario.values()) {
            if (b.code.equalsIgnoreCase(code)) {
                return b;
            }
        }
		return null;
	}
}
