/*
 * Loads a login's account for Spring Security. It finds the user by login, takes the password from
 * the user's profile, and turns each access-group membership into an authority named by the
 * group's description. A user with no group is rejected in the same way as an unknown one, and
 * every account-status flag is fixed to true.
 */
package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioGrupoDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioPerfilDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {

	@Autowired
	private UsuarioDAO usuarioDAO;
	
	@Autowired
	private UsuarioPerfilDAO usuarioPerfilDAO;
	
	@Autowired
	private UsuarioGrupoDAO usuarioGrupoDAO;

	@Override
	public UserDetails loadUserByUsername(String userName) throws UsernameNotFoundException {
		Usuario user = usuarioDAO.getByLogin(userName);

		if (user == null) {
			throw new UsernameNotFoundException("User not found: " + userName);
		}

		// The profile's stored password becomes the password in the returned UserDetails, which
		// Spring compares against the submitted credentials.
		UsuarioPerfil perfil = usuarioPerfilDAO.getExtensaoPerfilByIdUsuario(user.getId());
		
		boolean enabled = true;
		boolean accountNonExpired = true;
		boolean credentialsNonExpired = true;
		boolean accountNonLocked = true;

		List<GrantedAuthority> authorities = new ArrayList<>();
		List<UsuarioGrupo> perfis = usuarioGrupoDAO.findUsuarioGruposByUsuario(user.getId());

		// Authority names equal the group descriptions, which are the same names that SSO
		// registration matches incoming groups against.
		for (UsuarioGrupo grupo : perfis) {
			authorities.add(new SimpleGrantedAuthority(grupo.getGrupoAcesso().getDescricao()));
		}

		// An existing login with no group memberships is reported as not found, so it cannot
		// authenticate.
		if (authorities.isEmpty()) {
			throw new UsernameNotFoundException("User without authorities");
		}

		// The principal name is the stored login, not the userName argument.
		return new User(user.getLogin(), perfil.getSenha(), enabled, accountNonExpired, credentialsNonExpired,
				accountNonLocked, authorities);
	}
}
