/*
 * Starts the Spring Boot application, whose component scan picks up this package's handler and
 * security configuration.
 */
package br.com.galmetec.gesconsys.sso;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Saml2AzureAdApplication {

	public static void main(String[] args) {
		SpringApplication.run(Saml2AzureAdApplication.class, args);
	}

}
