/*
 * Starts the Spring Boot application, which scans JPA repositories and configuration-properties
 * classes under the application's base package. After startup it logs the locale and a version
 * read from a classpath properties file. The runner callback logs each command-line argument with
 * its index.
 */
package br.com.galmetec.gesconsys;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication
@EnableJpaRepositories(basePackages = "br.com.galmetec.gesconsys")
@ConfigurationPropertiesScan("br.com.galmetec.gesconsys")
public class GesconApplication implements CommandLineRunner {
	
    private static Logger LOG = LoggerFactory.getLogger(GesconApplication.class);
	
	public static void main(String[] args) throws IOException {
		LOG.info("STARTING Gesconsys Application");
		SpringApplication app = new SpringApplication(GesconApplication.class);
		app.run(args);
		
		// This runs after app.run returns, on the main thread with no request bound, so it reports
		// the holder's fallback locale and not any client's.
		Locale locale = LocaleContextHolder.getLocale();
		LOG.info("LOCALE INFO => lang:{}, region:{}", locale.getLanguage(), locale.getCountry());
		
		// "0.0.1" is used both when custom.properties is absent (the stream is null) and when the
		// file has no versao key.
		String version = "0.0.1";
		try (InputStream streamCustom = GesconApplication.class.getClassLoader().getResourceAsStream("custom.properties")) {
			if (streamCustom != null) {
				Properties props = new Properties();
				props.load(streamCustom);
				version = props.getProperty("versao", "0.0.1");
			}
		}
		LOG.info("FINISHED Gesconsys Application {}", version);
	}

    @Override
    public void run(String... args) {
    	LOG.info("EXECUTING : command line runner");
    	for (int i = 0; i < args.length; i++) {
    		LOG.info("args[{}]: {}", i, args[i]);
    	}
    }
	
}
