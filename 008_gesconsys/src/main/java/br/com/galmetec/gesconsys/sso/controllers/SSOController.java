/*
 * Handles the redirect back from an external single sign-on program: it checks an HMAC signature
 * over the query string, then maps the signed principal onto a local user. An unknown principal is
 * created as an SSO user in the first concessionaire company, with a random password and the
 * access groups whose descriptions match the supplied group names. A known principal gets its
 * display name and group links refreshed. Either way the login is recorded, its record id goes
 * into the HTTP session under "tokenSso" and the browser is redirected to /index.html. A bad
 * signature, a missing principal or missing groups end the request with 403 or 400 before any user
 * data is written.
 */
package br.com.galmetec.gesconsys.sso.controllers;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSsoLogin;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.MD5Utils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/sso")
public class SSOController {

	private static final Logger LOG = LoggerFactory.getLogger(SSOController.class);
	
	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * The UTF-8 bytes of this string are the raw HMAC key, so both sides must use exactly the same
	 * string.
	 */
	@Value("${gescon.sso.secret}")
	private String ssoSecret;
	
	@GetMapping("/register")
	public String register(HttpServletRequest request, HttpServletResponse response, Model model) throws IOException, ServletException {
		Usuario user = null;

		// the SSO program signs the query it hands over (HMAC-SHA256 with the secret both share) and appends the signature last
		String query = request.getQueryString();
		// The signature must be the last parameter: everything before the last "&signature=" is
		// the signed text, and everything after it is the expected hex digest.
		int idxSig = query == null ? -1 : query.lastIndexOf("&signature=");
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(ssoSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// HexFormat.of() produces lowercase hex, so the signature must arrive in lowercase
			// and, being read from the raw query string, is compared without URL decoding. A query
			// without "&signature=" fails the same way as a wrong digest.
			if (idxSig == -1 || !MessageDigest.isEqual(HexFormat.of().formatHex(mac.doFinal(query.substring(0, idxSig).getBytes(StandardCharsets.UTF_8)))
					.getBytes(StandardCharsets.UTF_8), query.substring(idxSig + "&signature=".length()).getBytes(StandardCharsets.UTF_8)))
				throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Assinatura do SSO inválida.");
		} catch (GeneralSecurityException secExc) {
			// Errors in setting up the algorithm or key become a ServletException, not a 403.
			throw new ServletException(secExc);
		}
		
		String userId = request.getParameter("principalName");
		if(userId == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não foi informado.");
		
		String displayName = request.getParameter("displayName");

		try {
			// A BusinessException from the lookup is treated as "not found", which leads to
			// creating the user.
			user = segurancaService.getUsuarioByLoginOrMail(userId);
		} catch (BusinessException bizExc) {
			user = null;
		}

		String[] groups = request.getParameterValues("groups");
		if(groups==null || groups.length==0)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Grupos do usuário não foram informados.");
		
		LOG.debug("Groups.size = {}...", groups.length);

		List<GrantedAuthority> authorities = new ArrayList<>();
		for (String group : groups) {
			LOG.debug("Add group '{}' to authority...", group);
			authorities.add(new SimpleGrantedAuthority(group));
		}

		String userName = null;

		if (user == null) {
			LOG.debug("Usuário '{}' não encontrado, criando...", userId);

			// A principal containing '@' keeps only the text before the first '@' as its login,
			// lowercased; otherwise the whole value is lowercased.
			userName = userId.toLowerCase();

			int idxMail = userId.indexOf("@");
			if (idxMail != -1)
				userName = userId.substring(0, idxMail).toLowerCase();

			// obter empresa para vincular ao usuário...
			List<Empresa> empresas = coreService.findEmpresas(null, TipoEmpresa.CONCESSIONARIA);
			// The new user is tied to the first CONCESSIONARIA company returned, and that
			// company's inserting user is recorded as the administrator on the new rows.
			Empresa empresa = empresas.get(0);

			// obter administrador do grupo....
			Integer idUserAdmin = empresa.getIdUsuarioIns();

			// Without a display name, the principal itself becomes the user's name.
			if (displayName == null || displayName.isEmpty())
				displayName = userId;

			// Criar o usuário ("default" senha aleatória)...
			Usuario userDB = segurancaService.createUsuario(userName, displayName, userId, empresa.getId(), idUserAdmin);

			// "update" gesusuario
			if (userDB != null) {
				// The email is the full principal, and the type code is ACESSO_SSO.
				userDB.setEmail(userId);
				userDB.setTipo(TipoUsuario.ACESSO_SSO.getCode());

				UsuarioPerfil perfil = new UsuarioPerfil();
				perfil.setIdUsuario(userDB.getId());
				// The password is the MD5 of a random UUID, so no one knows it; the profile is
				// neither administrator nor blocked.
				perfil.setSenha(MD5Utils.transformToMD5(UUID.randomUUID().toString()));
				perfil.setAdministrador(0);
				perfil.setBloqueado(0);

				// gesusuariogrupo
				ArrayList<UsuarioGrupo> gruposId = new ArrayList<>();
				Integer defGrpId = null;
				List<GrupoAcessoUsuario> grupos = segurancaService.findGruposAcessoUsuarios(null, null);
				// Each requested name is matched against every access-group description, trimmed
				// and ignoring case, and names with no match are skipped. defGrpId is reset for
				// each name, so after the loop it reflects only the last name.
				for (String authority : groups) {					
					LOG.debug("group =>{} ", authority);
					// recuperar id do "role" oriundo do AD...
					defGrpId = null;
					for(GrupoAcessoUsuario grupo:grupos) {
						if(authority.trim().equalsIgnoreCase(grupo.getDescricao().trim())) {
							defGrpId = grupo.getId();
							break;
						}
					}
					if(defGrpId!=null) {
						LOG.debug("defGroupId.1 ({})", defGrpId);
						
						UsuarioGrupo grupo = new UsuarioGrupo();
						grupo.getId().setIdUsuario(userDB.getId());
						grupo.getId().setIdGrupoUsuario(defGrpId);
						grupo.setDatHorCadastro(LocalDateTime.now());
						// Group links record the new user itself as inserter, while the company
						// link below records the company administrator.
						grupo.setIdUsuarioIns(userDB.getId());
						
						gruposId.add(grupo);
					}
				}
				// se nenhum "grupo de acesso" localizado, incluir o grupo "default"...
				if(defGrpId==null && gruposId.isEmpty()) {
					LOG.debug("defGroupId.2 == NULL");
					// This fallback runs only when no requested name matched: it uses the group id
					// from the INFRA_SSO_GRUPO_ACESSO reference value, or the first listed access
					// group when that value is null.
					defGrpId = (Integer)coreService.getRefValueByName(null, TipoRefCode.INFRA_SSO_GRUPO_ACESSO);
					if(defGrpId==null)
						defGrpId = grupos.get(0).getId();
					
					UsuarioGrupo grupo = new UsuarioGrupo();
					grupo.getId().setIdUsuario(userDB.getId());
					grupo.getId().setIdGrupoUsuario(defGrpId);
					grupo.setDatHorCadastro(LocalDateTime.now());
					grupo.setIdUsuarioIns(userDB.getId());
					
					gruposId.add(grupo);
				}

				// gesusuarioempresa
				ArrayList<UsuarioEmpresa> empresasUsr = new ArrayList<>();
				UsuarioEmpresa empresaUsr = new UsuarioEmpresa();
				empresaUsr.getId().setIdUsuario(userDB.getId());
				empresaUsr.getId().setIdEmpresa(empresa.getId());
				empresaUsr.setDatHorCadastro(LocalDateTime.now());
				empresaUsr.setIdUsuarioIns(idUserAdmin);
				empresaUsr.setEmpresa(empresa);

				empresasUsr.add(empresaUsr);

				// salvar/persistir informações do usuário...
				segurancaService.saveUsuario(userDB, perfil, gruposId, empresasUsr, idUserAdmin, "0.0.0.0");
				segurancaService.saveUsuarioEmpresa(empresaUsr);
			}
		} else {
			userName = user.getLogin();
			// atualizar nome, se mudou...
			LOG.debug("Usuário '({},{})' já encontrado, atualizando grupos...", user.getLogin(), displayName);
			// The stored name is overwritten only when a non-empty display name differs from it.
			if (displayName != null && !displayName.isEmpty() && !displayName.equals(user.getNome())) {
				segurancaService.saveNomeUsuario(user.getId(), displayName);
			}

			// recuperar grupos atuais do usuário (se existe)... se grupo + != id ->
			// "update/insert"...
			List<GrupoAcessoUsuario> baseGrupos = segurancaService.findGruposAcessoUsuarios(null, null);

			List<UsuarioGrupo> userGrupos = segurancaService.findGrupoUsuariosByUsuario(user.getId());
			ArrayList<UsuarioGrupo> userGroupsNew = new ArrayList<>();

			// For each requested name, an existing link whose group description equals it,
			// ignoring case, is kept as is. Otherwise a new link is built to the first access
			// group whose trimmed description matches. Names that match nothing are dropped.
			for (String authority : groups) {
				// se já existe, não altera o grupo do 'usuário'...
				boolean flagGrp = false;
				for (UsuarioGrupo userGrupo : userGrupos) {
					if (userGrupo.getGrupoAcesso().getDescricao().equalsIgnoreCase(authority)) {
						flagGrp = true;
						LOG.debug("Grupo acesso '{}' existente, atualizando...", authority);
						userGroupsNew.add(userGrupo);
						break;
					}
				}
				if (!flagGrp) {// inclui o grupo ("a mais")...
					LOG.debug("Grupo acesso '{}' novo/atribuído...", authority);

					for (GrupoAcessoUsuario grupo : baseGrupos) {
						if (authority.trim().equalsIgnoreCase(grupo.getDescricao().trim())) {
							LOG.debug("Grupo '{}' encontrado '{}'", authority, grupo.getId());

							UsuarioGrupo grupoDB = new UsuarioGrupo();
							grupoDB.getId().setIdUsuario(user.getId());
							grupoDB.getId().setIdGrupoUsuario(grupo.getId());
							grupoDB.setDatHorCadastro(LocalDateTime.now());
							grupoDB.setIdUsuarioIns(user.getId());

							userGroupsNew.add(grupoDB);

							break;
						}
					}
				}
			}
			// update grupos/roles...
			if (userGroupsNew != null && !userGroupsNew.isEmpty()) {
				// saveUsuariosGrupos receives only the kept and new links; when no requested name
				// matched anything, it is not called at all.
				segurancaService.saveUsuariosGrupos(userGroupsNew, user.getId());
			}
		}

		AuthLogin authLogin = new AuthLogin();
		// The login record stores the raw principal and every requested group name, not the
		// derived login.
		authLogin.setUserName(userId);
		authLogin.setGroups(List.of(groups));
		UsuarioSsoLogin usuarioSso = segurancaService.saveLastSsoLogin(authLogin);
		
		
		HttpSession session = request.getSession();
		// The session holds only the id of that login record.
		session.setAttribute("tokenSso", usuarioSso.getId());
		
		response.sendRedirect("/index.html");
		
		// The redirect has already answered the request, so no view name is returned.
		return null;
	}


}
