package br.com.galmetec.gesconsys;

import br.com.galmetec.gesconsys.business.ConfiguracaoInterfaceService;
import br.com.galmetec.gesconsys.business.CoreServiceImpl;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCidadeHelper;
import br.com.galmetec.gesconsys.business.services.CadastroServiceImpl;
import br.com.galmetec.gesconsys.business.services.SegurancaServiceImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * EXT: the GED extractor. Creates TikaServerExtractor with GedService, CoreService, the services
 * they need and the DAOs, against WEB's database; entities and repositories come from the whole
 * package, as in WEB, and no web server starts.
 */
@SpringBootApplication(scanBasePackages = { "br.com.galmetec.gesconsys.ged", "br.com.galmetec.gesconsys.dao",
		"br.com.galmetec.gesconsys.business.dao" })
@Import({ CoreServiceImpl.class, CadastroServiceImpl.class, SegurancaServiceImpl.class,
		ConfiguracaoInterfaceService.class, ImportacaoCidadeHelper.class })
public class GesconExtApplication {

	public static void main(String[] args) {
		SpringApplication.run(GesconExtApplication.class, args);
	}
}
