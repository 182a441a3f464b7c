/*
 * Sets up Spring Security for SAML2 login: all requests except /error need authentication, and
 * responses posted to /saml/SSO go to an OpenSAML provider with a replaced assertion validator.
 * Successful logins go to the injected success handler. Relying-party registrations come from the
 * metadata URI of the first configured registration, with entity ID, ACS and logout URLs taken
 * from the same properties. A verification certificate is read from a file path property. Logout
 * and metadata endpoints sit under /saml.
 */
package br.com.galmetec.gesconsys.sso;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.opensaml.security.x509.X509Support;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.saml2.Saml2RelyingPartyProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.registration.InMemoryRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

@Configuration
@EnableWebSecurity(debug = true)
public class SecurityConfiguration {

	@Autowired
	private AuthenticationSuccessHandler authSuccessHandler;

	@Autowired
	private Environment env;

	@Bean
	SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
		// The provider is built here so setAssertionValidator can be applied; it is then wrapped
		// in the ProviderManager handed to saml2Login.
		OpenSaml4AuthenticationProvider samlProvider = new OpenSaml4AuthenticationProvider();
		samlProvider.setAssertionValidator(new OpenSaml401AssertionValidator());
		// @formatter:off
		http.authorizeHttpRequests(authorize -> authorize.requestMatchers("/error").permitAll().anyRequest().authenticated())
		
				.csrf(csrf -> csrf.disable())

				.saml2Login(saml2 -> saml2
				.loginProcessingUrl("/saml/SSO")
				.authenticationManager(new ProviderManager(samlProvider))
				.successHandler(authSuccessHandler))
				
				.saml2Logout(saml2 -> saml2.logoutRequest(request -> request.logoutUrl("/saml/logout")))
				
				.saml2Logout(saml2 -> saml2.logoutResponse(response -> response.logoutUrl("/saml/SingleLogout")))
				
				// WEB sends its SSO users here on "Sair": the session ends and the browser goes back to WEB's login page
				.logout(logout -> logout.logoutUrl("/saml/logout")
				.logoutSuccessUrl(env.getProperty("gescon.server.url") + "/pages/login.xhtml"))
				
				.saml2Metadata(saml2 -> saml2
				.metadataUrl("/saml/metadata"));
		// @formatter:on
		
		return http.build();
	}

	/**
	 * Saml2RelyingPartyProperties is bound by Spring Boot from the
	 * spring.security.saml2.relyingparty properties, which supply the metadata URI, entity ID, ACS
	 * and logout URLs used below.
	 */
	@Bean
	protected InMemoryRelyingPartyRegistrationRepository relyingPartyRegistrations(
			Saml2RelyingPartyProperties properties) throws Exception {

		// The property is a filesystem path; if the file is missing, getInputStream throws and
		// startup fails.
		String azureCertificate = env.getProperty("gescon.saml.certificate");	
		
		InputStream inputStream = new FileSystemResource(azureCertificate).getInputStream();
		// The certificate bytes are copied to a temp file, which decodeCertificate then reads;
		// closeQuietly in the finally block closes the source stream whether or not the copy
		// succeeds.
		File verificationKey = File.createTempFile("azureCert", ".cer");
		try {
			FileUtils.copyInputStreamToFile(inputStream, verificationKey);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// Obtém o primeiro registro configurado no properties
		Saml2RelyingPartyProperties.Registration registration = properties.getRegistration().values().iterator().next();

		// The registration used here is the first one from the properties map, and
		// iterator().next() throws if none is configured.
		X509Certificate certificate = X509Support.decodeCertificate(verificationKey);
		// Added as a verification credential, this certificate checks signatures on identity
		// provider responses, alongside any credentials the metadata already supplies.
		Saml2X509Credential credential = Saml2X509Credential.verification(certificate);
		
		// Monta os registros a partir dos metadados do IDP (configurado no properties, classe Registration)
		List<RelyingPartyRegistration> registrationRepo = RelyingPartyRegistrations
				.collectionFromMetadataLocation(registration.getAssertingparty().getMetadataUri())
				.stream()
				.map(builder -> {
					// Each entity in the metadata yields one registration with a fresh random UUID
					// id, so ids differ between entries and on every restart; POST binding and
					// unsigned AuthnRequests override what the metadata says.
					return builder
							.registrationId(UUID.randomUUID().toString())
							.entityId(registration.getEntityId())
							.assertionConsumerServiceLocation(registration.getAcs().getLocation())
							.singleLogoutServiceLocation(registration.getSinglelogout().getUrl())
							.singleLogoutServiceResponseLocation(registration.getSinglelogout().getResponseUrl())
							.assertingPartyDetails(party -> party
							   .singleSignOnServiceBinding(Saml2MessageBinding.POST)
							   .wantAuthnRequestsSigned(false)
							   .verificationX509Credentials(c -> c.add(credential)))							
							.build();
				})
				.collect(Collectors.toList());

		// Metadata is fetched and registrations are built once while the bean is created, so later
		// metadata changes take effect only after a restart.
		return new InMemoryRelyingPartyRegistrationRepository(registrationRepo);
	}

}
