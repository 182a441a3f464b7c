package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

/**
 * The code is fixed per constant, apart from its name and ordinal.
 */
public enum TipoAcessoHistorico {
	INTERNO('I'),
	EXTERNO('E'),
	PUBLICO('P');
	
	private Character code;
	
	private TipoAcessoHistorico(Character code) {
		this.code = code;
	}
	
	public Character getCode() {
		return this.code;
	}

	/**
	 * Public and private demand users write PUBLICO entries, external users (external, API and
	 * AD logins) EXTERNO entries, and internal users (normal and SSO logins) INTERNO entries.
	 */
	public static TipoAcessoHistorico getTipoAcessoHistorico(Usuario usuario) {
		TipoUsuario tipo = TipoUsuario.fromString(usuario.getTipo());
		if (tipo == TipoUsuario.ACESSO_DEMANDA_PUBLICA || tipo == TipoUsuario.ACESSO_DEMANDA_PRIVADA)
			return PUBLICO;
		if (tipo == TipoUsuario.ACESSO_EXTERNO || tipo == TipoUsuario.ACESSO_EXTERNO_API
				|| tipo == TipoUsuario.ACESSO_EXTERNO_AD)
			return EXTERNO;
		return INTERNO;
	}
}
