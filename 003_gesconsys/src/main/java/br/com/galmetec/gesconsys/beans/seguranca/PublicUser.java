package br.com.galmetec.gesconsys.beans.seguranca;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The public view of a user: identity and access flags, with no password or audit data.
 */
@Data
@NoArgsConstructor
public class PublicUser implements Serializable {

	private static final long serialVersionUID = -8316645702170745923L;

	private Integer id;
	private String login;
	private String nome;
	private String email;
	private boolean bloqueado;
	private boolean inativo;
	private boolean administrador;
	private Boolean poderConcedente;
	private boolean externo;

	/**
	 * Copies identity from the user; the profile flags (bloqueado, inativo, administrador) are
	 * not held by Usuario and stay false.
	 */
	public PublicUser(Usuario usuario) {
		this.id = usuario.getId();
		this.login = usuario.getLogin();
		this.nome = usuario.getNome();
		this.email = usuario.getEmail();
		this.poderConcedente = usuario.getIdPoderConcedente() != null;
		this.externo = TipoUsuario.ACESSO_EXTERNO.getCode().equals(usuario.getTipo());
	}

}
