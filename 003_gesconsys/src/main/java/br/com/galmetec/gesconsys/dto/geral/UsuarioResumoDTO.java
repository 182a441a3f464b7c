package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

/**
 * A user as the REST responses show it inside other objects: identity, name and e-mail only.
 */
public record UsuarioResumoDTO(
		Integer id,
		String login,
		String nome,
		String email
) {

	/**
	 * A null user gives null, so optional users (manager, substitute...) stay absent.
	 */
	public static UsuarioResumoDTO from(Usuario usuario) {
		if (usuario == null) {
			return null;
		}
		return new UsuarioResumoDTO(usuario.getId(), usuario.getLogin(), usuario.getNome(), usuario.getEmail());
	}
}
