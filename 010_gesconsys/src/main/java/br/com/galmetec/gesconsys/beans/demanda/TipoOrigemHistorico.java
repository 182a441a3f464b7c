package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

/**
 * Codes are explicit numbers, so reordering constants does not change them.
 */
public enum TipoOrigemHistorico {
	CONCESSIONARIA(1),
	PODER_CONCEDENTE(2),
	DEMANDA(3);
	
	private Integer code;
	
	private TipoOrigemHistorico(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return this.code;
	}

	/**
	 * A user tied to a poder concedente writes as PODER_CONCEDENTE, a public or private demand
	 * user as DEMANDA, and every other user as CONCESSIONARIA.
	 */
	public static TipoOrigemHistorico getTipoOrigemHistorico(Usuario usuario) {
		if (usuario.getIdPoderConcedente() != null)
			return PODER_CONCEDENTE;
		TipoUsuario tipo = TipoUsuario.fromString(usuario.getTipo());
		if (tipo == TipoUsuario.ACESSO_DEMANDA_PUBLICA || tipo == TipoUsuario.ACESSO_DEMANDA_PRIVADA)
			return DEMANDA;
		return CONCESSIONARIA;
	}
}
