package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.business.services.SegurancaService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * Segurança da aplicação: login JSF por formulário (sessão), login da API em POST /api/auth
 * (token JWT) e o token JWT (Bearer) nas demais chamadas. Só as páginas e os serviços feitos
 * para o acesso anônimo dispensam o login.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

	/**
	 * Authorization matchers are checked in order and the first match wins, so each permitAll
	 * entry must stay ahead of anyRequest().authenticated(). JWTLoginFilter wraps the same
	 * provider bean in its own ProviderManager, so API and form logins authenticate the same way.
	 */
	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, SegurancaAuthenticationProvider authProvider,
			JsfLoginSuccessHandler loginSuccessHandler, SegurancaService segurancaService) throws Exception {
		// o SegurancaAuthenticationProvider (bean) é o AuthenticationManager global, usado pelo formulário
		http.csrf(AbstractHttpConfigurer::disable)
			// o Dialog Framework do PrimeFaces abre as páginas em iframe
			.headers(headers -> headers.frameOptions(frame -> frame.sameOrigin()))
			.authorizeHttpRequests(auth -> auth
				.requestMatchers(HttpMethod.POST, "/api/auth").permitAll()
				.requestMatchers("/api/ping", "/api/register/**", "/api/v1/register/**", "/api/reset/**", "/api/v1/reset/**",
						"/api/assinaturas/verificar", "/api/core/refCodes/empresaAutenticacao", "/api/core/refCodes/gruposRegistro",
						"/api/core/mobileconfig", "/api/downloads/**", "/api/v1/downloads/logomarcas",
						"/api/v1/downloads/backgrounds", "/api/v1/downloads/*/thumbs/**", "/api/v1/demandas/public/**",
						"/sso/register").permitAll()
				.requestMatchers(HttpMethod.GET, "/api/assinaturas/*/*").permitAll()
				.requestMatchers("/index.html", "/pages/login.*", "/pages/esqueciSenha.*", "/pages/redefinirSenha.*",
						"/pages/verificarAssinatura.*", "/captcha", "/jakarta.faces.resource/**", "/javax.faces.resource/**",
						"/error").permitAll()
				.anyRequest().authenticated())
			.formLogin(form -> form
				.loginPage("/pages/login.xhtml")
				.loginProcessingUrl("/login")
				.successHandler(loginSuccessHandler)
				.failureUrl("/pages/login.xhtml?error=true")
				.permitAll())
			.exceptionHandling(exc -> exc.defaultAuthenticationEntryPointFor(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
					PathPatternRequestMatcher.withDefaults().matcher("/api/**")))
			.addFilterBefore(new JWTLoginFilter("/api/auth", new ProviderManager(authProvider), segurancaService),
					UsernamePasswordAuthenticationFilter.class)
			.addFilterBefore(new JWTAuthenticationFilter(), UsernamePasswordAuthenticationFilter.class);
		// Both custom filters are added before the same reference filter, so they run in the order
		// they were added: the login filter first, then the token filter.
		return http.build();
	}
}
