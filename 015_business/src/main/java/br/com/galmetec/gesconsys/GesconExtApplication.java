/*
 * Boots a Spring context whose auto-configuration supplies the data source and JPA. Default
 * filters are off, so the scan of this package and its subpackages registers only classes
 * annotated @Repository plus the seven listed types and their subtypes. Every other service or
 * component in the same packages is left out, so any bean those seven depend on must come from
 * this scan or from auto-configuration.
 */
package br.com.galmetec.gesconsys;

import br.com.galmetec.gesconsys.business.ConfiguracaoInterfaceService;
import br.com.galmetec.gesconsys.business.CoreServiceImpl;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCidadeHelper;
import br.com.galmetec.gesconsys.business.services.CadastroServiceImpl;
import br.com.galmetec.gesconsys.business.services.SegurancaServiceImpl;
import br.com.galmetec.gesconsys.ged.business.GedServiceImpl;
import br.com.galmetec.gesconsys.ged.business.TikaServerExtractor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.FilterType;
import org.springframework.stereotype.Repository;

/**
 * EXT: the GED extractor. Creates TikaServerExtractor with GedService, CoreService, the services
 * they need and every DAO, against WEB's database; entities and repositories are WEB's, and no web
 * server starts.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(useDefaultFilters = false, includeFilters = { @Filter(Repository.class),
		@Filter(type = FilterType.ASSIGNABLE_TYPE, classes = { TikaServerExtractor.class, GedServiceImpl.class,
				CoreServiceImpl.class, CadastroServiceImpl.class, SegurancaServiceImpl.class,
				ConfiguracaoInterfaceService.class, ImportacaoCidadeHelper.class }) })
public class GesconExtApplication {

	// Passes args to SpringApplication, so command-line options can override properties such as
	// gescon.server.api-url for a single run.
	public static void main(String[] args) {
		SpringApplication.run(GesconExtApplication.class, args);
	}
}
