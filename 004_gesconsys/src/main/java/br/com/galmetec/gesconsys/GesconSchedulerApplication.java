/*
 * Starts the Spring Boot application and logs the resulting locale. Spring calls run with the
 * command-line arguments during startup, before main logs the locale.
 */
package br.com.galmetec.gesconsys;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.i18n.LocaleContextHolder;

@SpringBootApplication
public class GesconSchedulerApplication implements CommandLineRunner {
    private static Logger LOG = LoggerFactory.getLogger(GesconSchedulerApplication.class);

	public static void main(String[] args) {
        LOG.info("STARTING Gesconsys Schedulers");
        SpringApplication.run(GesconSchedulerApplication.class, args);

        // This runs on the main thread after startup, with no request bound, so it reports the
        // holder's default locale.
        Locale locale = LocaleContextHolder.getLocale();
        LOG.info("LOCALE INFO => lang:{}, region:{}", locale.getLanguage(), locale.getCountry());
        LOG.info("FINISHED Gesconsys Schedulers");
	}

    @Override
    public void run(String... args) {
        LOG.info("EXECUTING : command line runner");
        // Logs each argument with its index, for example "args[0]: --debug". Nothing is logged
        // when there are no arguments.
        for (int i = 0; i < args.length; ++i) {
            LOG.info("args[{}]: {}", i, args[i]);
        }
    }
}
