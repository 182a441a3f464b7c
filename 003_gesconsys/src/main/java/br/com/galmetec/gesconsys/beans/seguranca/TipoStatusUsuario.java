/*
 * Lists a user's possible statuses, each tied to an integer code, with a lookup from code back to
 * constant.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

/**
 * Aqui sao os status possiveis de um usuario
 */
public enum TipoStatusUsuario {

	USUARIO_ATIVO(0),
	USUARIO_INATIVO(1);
	
	private Integer code;
	
	private TipoStatusUsuario(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return code;
	}
	/**
	 * Scans the constants in order; a null or unknown code, such as 5, returns null instead of
	 * throwing.
	 */
	public static TipoStatusUsuario fromCode(Integer code) {
		for (TipoStatusUsuario b : TipoStatusUsuario.values()) {
            if (b.code.equals(code)) {
                return b;
            }
        }
		return null;
	}
}
