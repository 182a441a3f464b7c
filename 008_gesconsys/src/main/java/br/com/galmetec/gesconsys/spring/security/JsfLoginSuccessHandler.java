package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;

/**
 * Login do formulário JSF (/pages/login.xhtml): carrega o CoreMBean da sessão com o perfil, um
 * token JWT e as empresas do usuário (a empresa escolhida no combo do login, parâmetro "empresa",
 * vem primeiro) e segue para a página pedida antes do login ou para a página inicial.
 */
@Component
public class JsfLoginSuccessHandler implements AuthenticationSuccessHandler {

	@Autowired
	private SegurancaService segurancaService;

	@Lazy
	@Autowired
	private CoreMBean coreMBean;

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
			throws IOException {
		Usuario usuario = (Usuario) authentication.getDetails();
		UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(usuario.getId());
		perfil.setUsuario(usuario);

		List<UsuarioEmpresa> empresas = new ArrayList<>(segurancaService.findEmpresasByUsuario(usuario.getId()));
		String idEmpresa = request.getParameter("empresa");
		if (idEmpresa != null && !idEmpresa.isEmpty()) {
			empresas.sort(Comparator.comparing(usrEmp -> !idEmpresa.equals(String.valueOf(usrEmp.getId().getIdEmpresa()))));
		}

		coreMBean.makeLogin(perfil, TokenAuthenticationService.createToken(usuario.getLogin()), empresas);

		// usuários externos têm a sessão encerrada pelo makeLogin; os demais seguem para a página pedida
		// antes do login (ex.: um link /forwardUrl de e-mail), se houver
		SavedRequest pedido = new HttpSessionRequestCache().getRequest(request, response);
		String page = request.getSession(false) == null ? "/pages/login.xhtml" : coreMBean.getMainPage();
		response.sendRedirect(pedido != null && request.getSession(false) != null ? pedido.getRedirectUrl() : request.getContextPath() + page);
	}
}
