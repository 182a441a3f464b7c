package br.com.galmetec.gesconsys.business;

/**
 * Envio imediato de e-mail.
 */
public interface EnvioImediatoEmail {

	/**
	 * Envia imediatamente o e-mail ao usuario.
	 */
	void enviarAgora(Integer idEmpresa, Integer idUsuario);
}
