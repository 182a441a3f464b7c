package br.com.galmetec.gesconsys.beans.seguranca;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Login payload: the credentials of a login request, or the user name and groups that a single
 * sign-on handed over (kept as JSON in UsuarioSsoLogin until the web login reads it back).
 */
@Data
@NoArgsConstructor
public class AuthLogin implements Serializable {

	private static final long serialVersionUID = 1953240066311372315L;

	private String userName;
	private String password;
	private List<String> groups;

}
