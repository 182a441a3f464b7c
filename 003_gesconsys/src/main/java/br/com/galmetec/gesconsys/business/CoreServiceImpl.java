/*
 * Validates and persists companies, reference codes, e-mails, module locks, user and company
 * preferences, adjustment indices, calendars, batch status and user-area links, handing storage to
 * injected DAOs and repositories. Per-company settings link several paths: repository folders come
 * from configured properties or, when those are blank, from reference codes, and those folders
 * hold the FreeMarker templates and screen configuration files read here. The calendar methods
 * first build a per-company table of days, flagged for weekends and fixed national holidays and
 * linked to neighbouring working days. The date calculations then walk that table. A
 * host-to-company map is cached in memory and rebuilt when its source reference code text changes.
 */
package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.BatchStatus;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterface;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO.FieldConfig;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioVO;
import br.com.galmetec.gesconsys.beans.core.EmpresaPreferencia;
import br.com.galmetec.gesconsys.beans.core.IndiceHistorico;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailConteudo;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.EmailPK;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenho;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenhoItem;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.dao.core.BatchStatusDAO;
import br.com.galmetec.gesconsys.dao.core.BloqueioDAO;
import br.com.galmetec.gesconsys.dao.core.BloqueioModuloRepository;
import br.com.galmetec.gesconsys.dao.core.CoreDAO;
import br.com.galmetec.gesconsys.dao.core.EmailDAO;
import br.com.galmetec.gesconsys.dao.core.EmpresaPreferenciaDAO;
import br.com.galmetec.gesconsys.dao.core.IndiceHistoricoDAO;
import br.com.galmetec.gesconsys.dao.core.IndiceReajusteDAO;
import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;
import br.com.galmetec.gesconsys.dao.core.RefCodeRepository;
import br.com.galmetec.gesconsys.dao.core.UsuarioPreferenciaDAO;
import br.com.galmetec.gesconsys.dao.geral.CalendarioDAO;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.dao.geral.EmpresaRepository;
import br.com.galmetec.gesconsys.dao.geral.ParametroDesempenhoDAO;
import br.com.galmetec.gesconsys.dao.geral.ParametroDesempenhoItemDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioSessaoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioSessaoRepository;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.ProcessTemplateHelper;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import no.api.freemarker.java8.Java8ObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.json.JsonParseException;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
@Transactional(readOnly = true)
public class CoreServiceImpl implements CoreService {

	private static final Logger LOG = LoggerFactory.getLogger(CoreServiceImpl.class);

	@Autowired
	private BloqueioDAO bloqueioDAO;

	@Autowired
	private CoreDAO coreDAO;

	@Autowired
	private IndiceReajusteDAO indiceReajusteDAO;

	@Autowired
	private IndiceHistoricoDAO indiceHistoricoDAO;

	@Autowired
	private RefCodeDAO refCodeDAO;

	@Autowired
	private RefCodeRepository refCodeRepository;

	@Autowired
	private EmailDAO emailDAO;

	@Autowired
	private EmpresaDAO empresaDAO;

	@Autowired
	private EmpresaRepository empresaRepository;

	@Autowired
	private EmpresaPreferenciaDAO empresaPreferenciaDAO;

	@Autowired
	private UsuarioPreferenciaDAO usuarioPreferenciaDAO;

	@Autowired
	private CalendarioDAO calendarioDAO;

	@Autowired
	private BatchStatusDAO batchStatusDAO;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Autowired
	private UsuarioSessaoDAO usuarioSessaoDAO;

	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;

	@Autowired
	private ParametroDesempenhoDAO parametroDesempenhoDAO;

	@Autowired
	private ParametroDesempenhoItemDAO parametroDesempenhoItemDAO;

	/**
	 * Root folder for per-company repositories, or null when the property is absent. Null or blank
	 * makes the path methods fall back to per-company reference codes; otherwise each company gets
	 * the subfolder named by its lower-cased sigla.
	 */
	@Value("${infra.repo.path:#{null}}")
	private String repoPath;

	/**
	 * Read-only counterpart of repoPath, used only by getRepoPathLeitura, with the same
	 * null-or-blank fallback to a reference code.
	 */
	@Value("${infra.repo.path-ro:#{null}}")
	private String repoPathLeitura;

	/**
	 * Maps lower-case host to upper-case sigla. It is replaced as a whole new map when the source
	 * text changes, never edited in place, and is read and written only inside the synchronized
	 * getEmpresaByDomain.
	 */
	private Map<String, String> domainEmpresaCache = new ConcurrentHashMap<>();

	/**
	 * Source text the current cache was built from. It starts as null, so the first call rebuilds
	 * even when the reference code is absent and raw becomes an empty string.
	 */
	private String domainEmpresaCacheRaw;

	@Autowired
	private JsonMapper jsonMapper;

	@Autowired
	private ConfiguracaoInterfaceService configuracaoInterfaceService;

	@Autowired
	private BloqueioModuloRepository bloqueioModuloRepository;

	@Autowired
	private UsuarioSessaoRepository usuarioSessaoRepository;

	@Override
	public List<Empresa> findEmpresas(final String searchTxt, final TipoEmpresa tipoEmpresa) {
		return empresaDAO.findAll(searchTxt, tipoEmpresa);
	}

	@Override
	public List<Empresa> findEmpresasBySigla(final List<String> siglas) {
		return this.empresaDAO.findAllBySiglas(siglas);
	}

	@Override
	public List<Empresa> findEmpresasByHolding(final Integer idHolding) {
		// Zero is rejected the same as null, as in the other id-based lookups here.
		if (idHolding == null || idHolding.equals(0)) {
			throw new BusinessException("ID da Holding não foi informado.");
		}
		return this.empresaDAO.findByHolding(idHolding);
	}

	@Override
	public Empresa getEmpresaById(final Integer idEmpresa) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return empresaDAO.getById(idEmpresa);
	}

	@Override
	public Empresa getEmpresaByCnpj(final String cnpj) {
		if (cnpj == null || cnpj.isEmpty()) {
			throw new BusinessException("CNPJ da empresa não informado.");
		}

		return empresaDAO.getByCnpj(cnpj);
	}

	@Override
	public Empresa getEmpresaBySigla(final String sigla) {
		if (sigla == null || sigla.isEmpty()) {
			throw new BusinessException("Sigla da empresa não informada.");
		}

		// A sigla with no company gives null through the repository's Optional; only a null or
		// empty sigla throws.
		return empresaRepository.findBySigla(sigla).orElse(null);
	}

	/**
	 * Resolves a request host to a company through the FAIXADOMINIO_DOMINIOS_EMPRESA global
	 * reference code. Synchronized because it may swap the shared cache pair, so concurrent
	 * callers queue even for plain lookups.
	 */
	@Override
	public synchronized Empresa getEmpresaByDomain(final String host) {
		if (host == null || host.isEmpty()) {
			return null;
		}

		String normalizedHost = host.toLowerCase(Locale.ROOT).trim();

		if (normalizedHost.contains("://")) {
			try {
				final URI uri = new URI(normalizedHost);
				normalizedHost = uri.getHost();
			} catch (final URISyntaxException ex) {
				LOG.debug("Não foi possível interpretar o host '{}': {}", host, ex.getMessage());
			}
		}

		// URI.getHost can return null, for example for a scheme with no authority, so the null
		// check here also covers the parsed result.
		if (normalizedHost == null || normalizedHost.isEmpty()) {
			return null;
		}

		// Drops a port left on a bare host: 'portal.example.com:8080' becomes
		// 'portal.example.com'.
		if (normalizedHost.contains(":")) {
			normalizedHost = normalizedHost.split(":")[0];
		}

		// A missing reference code becomes an empty string, so the cache is rebuilt to an empty
		// map and only null can come back.
		String raw = (String) getGlobalRefValueByName(TipoRefCode.FAIXADOMINIO_DOMINIOS_EMPRESA);
		if (raw == null) {
			raw = "";
		}

		// Entradas no formato dominio=SIGLA, separadas por ';' ou quebra de linha
		if (!raw.equals(this.domainEmpresaCacheRaw)) {
			final Map<String, String> newCache = new ConcurrentHashMap<>();
			// Runs of ';', '\n' and '\r' count as one separator, so 'a.com=X;;\r\nb.com=Y' yields
			// two entries.
			final String[] entries = raw.split("[;\\n\\r]+");
			for (final String entry : entries) {
				if (entry == null) {
					continue;
				}
				final String trimmed = entry.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				final int idx = trimmed.indexOf('=');
				// Skips entries without '=', with '=' first (empty domain) or with '=' last (empty
				// sigla). For example, 'a.com=' and '=ABC' are dropped.
				if (idx <= 0 || idx >= trimmed.length() - 1) {
					continue;
				}
				// Domain keys are lower-cased and siglas upper-cased, so ' Portal.Example.com =
				// abc ' maps 'portal.example.com' to 'ABC'. A repeated domain keeps its last
				// sigla.
				final String key = trimmed.substring(0, idx).trim().toLowerCase(Locale.ROOT);
				final String value = trimmed.substring(idx + 1).trim().toUpperCase(Locale.ROOT);
				if (!key.isEmpty() && !value.isEmpty()) {
					newCache.put(key, value);
				}
			}
			// The new map is fully built before it is published, and raw is stored with it, so the
			// next call with the same text skips parsing.
			this.domainEmpresaCache = newCache;
			this.domainEmpresaCacheRaw = raw;
		}

		String sigla = this.domainEmpresaCache.get(normalizedHost);
		if (sigla == null && normalizedHost.startsWith("www.")) {
			sigla = this.domainEmpresaCache.get(normalizedHost.substring(4));
		}
		if (sigla == null) {
			sigla = this.domainEmpresaCache.get("default");
		}
		if (sigla == null) {
			return null;
		}

		// The sigla here is non-empty, so a company missing from the database gives null from the
		// repository. A BusinessException from the lookup is logged and also turned into null.
		try {
			return this.getEmpresaBySigla(sigla);
		} catch (final BusinessException bizExc) {
			LOG.warn("Empresa não encontrada para domínio {} -> {}", host, sigla);
			return null;
		}
	}

	@Override
	@Transactional
	public Empresa saveEmpresa(Empresa empresa, final String usuario) throws BusinessException {
		if (empresa == null) {
			throw new BusinessException("Estrutura da empresa inválida.");
		}

		// Only the CONCESSIONARIA, HOLDING and OUTROS codes pass; any other code is rejected with
		// a message listing the three.
		final Integer tipoEmpresa = empresa.getTipoEmpresa();
		if (tipoEmpresa == null) {
			throw new BusinessException("Informe o tipo da empresa.");
		} else if (!tipoEmpresa.equals(TipoEmpresa.CONCESSIONARIA.getCode())
				&& !tipoEmpresa.equals(TipoEmpresa.HOLDING.getCode())
				&& !tipoEmpresa.equals(TipoEmpresa.OUTROS.getCode())) {
			throw new BusinessException("Tipo da empresa deve ser: 1. Concessionária, 2. Holding, 3. Outros.");
		}

		if (empresa.getRazaoSocial() == null || empresa.getRazaoSocial().isEmpty()) {
			throw new BusinessException("Razão social deve ser informada.");
		}

		if (empresa.getNomeFantasia() == null || empresa.getNomeFantasia().isEmpty()) {
			throw new BusinessException("Nome fantasia deve ser informado.");
		}

		if (empresa.getCnpj() == null || empresa.getCnpj().isEmpty()) {
			throw new BusinessException("CNPJ deve ser informado.");
		}

		if (empresa.getSigla() == null || empresa.getSigla().isEmpty()) {
			throw new BusinessException("Sigla da empresa deve ser informada.");
		}

		// Concession years are required only for a CONCESSIONARIA; other types left empty are
		// stored as 0 by the step below.
		if (tipoEmpresa.equals(TipoEmpresa.CONCESSIONARIA.getCode()) && empresa.getAnosConcessao() == null) {
			throw new BusinessException("Anos de concessão não foi informado.");
		}

		if (empresa.getAnosConcessao() == null) {
			empresa.setAnosConcessao(0);
		}

		// CEP is trimmed and loses every dash, so ' 01310-100' is stored as '01310100'. A blank
		// CEP is left as given.
		if (empresa.getCep() != null && !empresa.getCep().trim().isEmpty()) {
			final String cep = empresa.getCep().trim().replaceAll("-", "");
			empresa.setCep(cep);
		}

		// Trims, removes every space and upper-cases the sigla, so ' ab c ' becomes 'ABC'. A sigla
		// of only spaces passes the earlier isEmpty check but fails here.
		final String sigla = empresa.getSigla().trim().replaceAll(" ", "").toUpperCase();
		if (sigla.isEmpty()) {
			throw new BusinessException("Sigla da empresa deve ser informada.");
		}
		empresa.setSigla(sigla);

		// Taken from the incoming object before saving, because the instance returned by save
		// replaces empresa.
		final List<UsuarioEmailEmpresa> usuariosEmail = empresa.getUsuariosEmail();
		// The login must resolve to a user, whose id is recorded as the inserting user on the
		// company and on every e-mail link.
		final Usuario user = this.usuarioDAO.getByLogin(usuario);
		empresa = this.empresaDAO.save(empresa, user.getId());

		final LocalDateTime sysDate = LocalDateTime.now();

		// All existing e-mail links of the company are deleted and the given list is inserted
		// again, so a null or empty list leaves the company with none. Each link gets the saved
		// company id and one shared timestamp.
		this.empresaDAO.deleteUsuariosByEmpresa(empresa.getId());
		if (usuariosEmail != null && !usuariosEmail.isEmpty()) {
			for (final UsuarioEmailEmpresa userMail : usuariosEmail) {
				userMail.getId().setIdEmpresa(empresa.getId());
				userMail.setDatHorCadastro(sysDate);
				userMail.setIdUsuarioIns(user.getId());
				this.empresaDAO.saveUsuario(userMail);
			}
		}

		// For each contract year with no calendar row in the contract interval, the full year is
		// generated. For example, a contract spanning years Y to Y+2 with rows only in Y+1
		// generates Y and Y+2 from January 1 to December 31.
		if (empresa.getDatInicioContrato() != null && empresa.getDatTerminoContrato() != null) {
			final LocalDate inicioCtr = empresa.getDatInicioContrato();
			final LocalDate terminoCtr = empresa.getDatTerminoContrato();

			int anoIni = inicioCtr.getYear();
			final int anoFim = terminoCtr.getYear();

			final List<Calendario> calendarios = this.findCalendarioByIntervalo(empresa.getId(), inicioCtr, terminoCtr);

			final List<Integer> anosComCalendario = new ArrayList<>();
			for (final Calendario cal : calendarios) {
				// Collects each distinct year that already has at least one row, so a year with
				// even one day present is not regenerated.
				if (!anosComCalendario.contains(cal.getId().getData().getYear())) {
					anosComCalendario.add(cal.getId().getData().getYear());
				}
			}
			while (anoIni <= anoFim) {
				if (!anosComCalendario.contains(anoIni)) {
					this.gerarCalendario(empresa.getId(), anoIni, anoIni);
				}
				anoIni++;
			}
		}

		return empresa;
	}

	@Override
	@Transactional
	public Boolean deleteEmpresa(final Integer idEmpresa) throws BusinessException {
		// A missing company throws before deletion. A DataAccessException from delete, such as a
		// constraint violation, is rethrown as a BusinessException carrying only its message.
		final Empresa empresa = this.empresaDAO.getById(idEmpresa);

		if (empresa == null) {
			throw new BusinessException("Empresa para exclusão não foi encontrada.");
		}

		try {
			this.empresaDAO.delete(empresa);
		} catch (final DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	@Override
	public Empresa makeSafeEmpresa(final Empresa empresa) {
		// Copies just id, legal name, trade name and sigla into a new object. A null input gives
		// an empty Empresa, not null.
		final Empresa publicEmp = new Empresa();
		if (empresa != null) {
			publicEmp.setId(empresa.getId());
			publicEmp.setRazaoSocial(empresa.getRazaoSocial());
			publicEmp.setNomeFantasia(empresa.getNomeFantasia());
			publicEmp.setSigla(empresa.getSigla());
		}

		return publicEmp;
	}

	@Override
	public String getRepoPath(final String empresa) {
		if (empresa == null || empresa.isEmpty()) {
			throw new BusinessException("Empresa não foi informada.");
		}

		// The company found by sigla must exist, because its id or sigla is read on both branches.
		// With repoPath set, the result is '<repoPath>/<sigla lower-cased>', e.g. sigla 'ABC'
		// gives '<repoPath>/abc'.
		final Empresa empDB = this.empresaDAO.getBySigla(empresa);
		if (this.repoPath == null || this.repoPath.trim().isEmpty()) {
			return (String) getRefValueByName(empDB.getId(), TipoRefCode.INFRA_PATH_GERAL);
		} else {
			return Paths.get(this.repoPath, empDB.getSigla().trim().toLowerCase()).toString();
		}
	}

	@Override
	public String getBackPath(final String empresa) {
		if (empresa == null || empresa.isEmpty()) {
			throw new BusinessException("Empresa não foi informada.");
		}

		final Empresa empDB = this.empresaDAO.getBySigla(empresa);
		if (this.repoPath == null || this.repoPath.trim().isEmpty()) {
			// Differs from getRepoPath only in the fallback reference code; with repoPath
			// configured, both return the same company folder.
			return (String) getRefValueByName(empDB.getId(), TipoRefCode.INFRA_BACKGROUND_EMPRESA);
		} else {
			return Paths.get(this.repoPath, empDB.getSigla().trim().toLowerCase()).toString();
		}
	}

	@Override
	public String getBackPath(final Integer idEmpresa) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Empresa não foi informada.");
		}

		// Resolves the id to a sigla and delegates to the sigla overload, so getById must find the
		// company.
		final Empresa empDB = this.empresaDAO.getById(idEmpresa);

		return this.getBackPath(empDB.getSigla());
	}

	@Override
	public String getRepoPath(final Integer idEmpresa) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Empresa não foi informada.");
		}

		final Empresa empDB = this.empresaDAO.getById(idEmpresa);

		return this.getRepoPath(empDB.getSigla());
	}

	@Override
	public String getRepoPathLeitura(final Integer idEmpresa) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		// The fallback passes idEmpresa straight to the reference-code lookup with no company
		// load; only the configured branch loads the company to build '<repoPathLeitura>/<sigla
		// lower-cased>'.
		if (this.repoPathLeitura == null || this.repoPathLeitura.trim().isEmpty()) {
			return (String) getRefValueByName(idEmpresa, TipoRefCode.INFRA_PATH_LEITURA);
		} else {
			final Empresa empresa = this.empresaDAO.getById(idEmpresa);
			return Paths.get(this.repoPathLeitura, empresa.getSigla().trim().toLowerCase()).toString();
		}
	}

	@Override
	public Object getRefValueByName(final Integer idEmpresa, final TipoRefCode refCode) {
		// Looks up the value stored for this name and company; a null company selects the global
		// entry. A missing value is still handed to parseRawValue, so what comes back in that case
		// depends on the TipoRefCode's parse.
		final String rawValue = refCodeRepository.findValueByName(refCode.getRefName(), idEmpresa).orElse(null);
		if (rawValue == null) {
			LOG.debug("RefCode '{}' não encontrado para empresa {}. Usando valor padrão: {}", refCode.getRefName(),
					idEmpresa, refCode.getDefaultValue());
		}
		return this.parseRawValue(refCode, rawValue);
	}

	@Override
	public Object getGlobalRefValueByName(final TipoRefCode refCode) {
		// Global codes are stored with a null company id.
		return this.getRefValueByName(null, refCode);
	}

	@Override
	public String processTemplate(final Integer idEmpresa, final String templateName,
			final Map<String, Object> templateData) {
		// A new FreeMarker Configuration is built on each call, with UTF-8 and the RETHROW
		// handler, so a template error propagates to the caller instead of being written into the
		// output.
		final Configuration ftlCfg = new Configuration(Configuration.VERSION_2_3_31);
		ftlCfg.setDefaultEncoding("UTF-8");
		ftlCfg.setIncompatibleImprovements(Configuration.VERSION_2_3_31);
		ftlCfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

		// With a company, templates come from '<company repo path>/tpl' on disk; without one, they
		// come from '/templates' on the classpath. Only the company branch sets the Java 8 object
		// wrapper.
		if (idEmpresa != null) {
			try {
				final File tplPath = Paths.get(this.getRepoPath(idEmpresa), "tpl").toFile();
				LOG.debug("Template path para empresa {}: {}", idEmpresa, tplPath.getAbsolutePath());
				// A missing template folder is reported as a BusinessException with the absolute
				// path, not left to fail later at template lookup.
				if (!tplPath.exists()) {
					LOG.error("Diretório de templates não existe: {}", tplPath.getAbsolutePath());
					throw new BusinessException("Diretório de templates não encontrado: " + tplPath.getAbsolutePath());
				}
				final FileTemplateLoader loader = new FileTemplateLoader(tplPath);
				ftlCfg.setTemplateLoader(loader);
				ftlCfg.setDirectoryForTemplateLoading(tplPath);
				ftlCfg.setObjectWrapper(new Java8ObjectWrapper(Configuration.VERSION_2_3_31));
			} catch (final IOException ioExc) {
				// IOException from setting up the loader is logged and rethrown as a
				// BusinessException that keeps the cause.
				LOG.error("tplExc", ioExc);
				throw new BusinessException(ioExc.getMessage(), ioExc);
			}
		} else {
			final ClassTemplateLoader loader = new ClassTemplateLoader(this.getClass(), "/templates");
			ftlCfg.setTemplateLoader(loader);
		}

		// Template lookup, data merge and output are done by ProcessTemplateHelper with the
		// configuration built above.
		final ProcessTemplateHelper helper = new ProcessTemplateHelper();
		return helper.processFtlTemplate(ftlCfg, templateName, templateData);
	}

	@Override
	public List<RefCode> findGlobalRefCodes(final String pattern) {
		return refCodeDAO.findBaseRefCodes(pattern);
	}

	@Override
	public List<RefCode> findRefCodes(final String empresa, final String pattern) {
		final Empresa emp = empresaDAO.getBySigla(empresa);
		if (emp == null) {
			throw new BusinessException("Empresa não foi encontrada.");
		}

		return this.findRefCodes(emp.getId(), pattern);
	}

	@Override
	public List<RefCode> findRefCodes(final Integer idEmpresa, final String pattern) {
		// Company entries come first and global entries are appended after them, so the list
		// returned by the DAO must accept addAll.
		final List<RefCode> refCodes = refCodeDAO.findRefCodes(idEmpresa, pattern);
		refCodes.addAll(refCodeDAO.findBaseRefCodes(pattern));
		return refCodes;
	}

	@Override
	public Map<String, Object> findRefCodesMapValues(final Integer idEmpresa, final String pattern, Boolean groupEmpresa) {
		// Values are keyed by name, or by 'company id:name' (e.g. '7:SOME_REF') when groupEmpresa
		// is true and the entry belongs to a company. Entries are put in list order, so when two
		// share a key the later one, a global entry, is kept.
		final List<RefCode> refCodes = this.findRefCodes(idEmpresa, pattern);

		final Map<String, Object> mapValues = new HashMap<>(refCodes.size());

		for (final RefCode itemRefCode : refCodes) {
			try {
				String keyRef = null;
				if (itemRefCode.getIdEmpresa() != null && groupEmpresa) {
					keyRef = itemRefCode.getIdEmpresa() + ":" + itemRefCode.getRefName();
				} else {
					keyRef = itemRefCode.getRefName();
				}

				// A name that TipoRefCode.fromString rejects with IllegalArgumentException is left
				// out of the map silently. The raw value falls back to the extended value when the
				// short value is null.
				final TipoRefCode tipoRefCode = TipoRefCode.fromString(itemRefCode.getRefName());
				mapValues.put(keyRef, refCodeDAO.parseRawValue(tipoRefCode,
						itemRefCode.getValue() != null ? itemRefCode.getValue() : itemRefCode.getExtendedValue()));
			} catch (final IllegalArgumentException iaeExc) {
			}
		}

		return mapValues;
	}

	@Override
	@Transactional
	public void saveRefCodes(final Integer idEmpresa, final Map<String, String> configData) {
		// An empty map is an error. Each entry goes through saveRefCode, so a null value removes
		// that code, and names unknown to TipoRefCode are skipped.
		if (configData == null || configData.isEmpty()) {
			throw new BusinessException("Não há dados de configuração à processar.");
		}

		for (final String keyName : configData.keySet()) {
			final Object refValue = configData.get(keyName);
			this.saveRefCode(idEmpresa, keyName, refValue == null ? null : refValue.toString());
		}
	}

	@Override
	@Transactional
	public List<RefCode> saveRefCodes(final Integer idEmpresa, final List<RefCode> configs) {
		// Unlike the map overload, entries with a null value are skipped here rather than removed.
		// The input list is returned as given.
		if (configs == null || configs.isEmpty()) {
			throw new BusinessException("Não há dados de configuração à processar.");
		}

		for (final RefCode refCode : configs) {
			if (refCode.getRefValue() == null) {
				continue;
			}

			final Object refValue = refCode.getRefValue();
			this.saveRefCode(idEmpresa, refCode.getRefName(), refValue == null ? null : refValue.toString());
		}

		return configs;
	}

	@Override
	@Transactional
	public RefCode saveRefCode(final Integer idEmpresa, final String refName, final String refValue) {
		// A name that fromString maps to null is ignored and null is returned without touching
		// storage.
		final TipoRefCode tipoRef = TipoRefCode.fromString(refName);
		if (tipoRef == null) {
			return null;
		}

		// Global types are always stored under a null company, whatever company was passed.
		Integer idGlobalEmp = idEmpresa;
		if (tipoRef.getGlobal()) {
			idGlobalEmp = null;
		}

		// For a company-scoped type with a company given, any row of that name stored under a null
		// company is removed first; for global types or a null company nothing is removed at this
		// step.
		if (tipoRef.getGlobal() || idEmpresa == null) {
		} else {
			refCodeDAO.remove(null, refName);
		}

		// A non-null value is saved and the stored row returned. A null value removes the row for
		// the resolved company and returns null.
		if (refValue != null) {
			return refCodeDAO.save(idGlobalEmp, refName, refValue);
		} else {
			refCodeDAO.remove(idGlobalEmp, refName);
			return null;
		}
	}

	@Override
	@Transactional
	public Integer saveEmail(final Email email, final String conteudo) {
		if (email == null) {
			throw new BusinessException("Estrutura de email inválida.");
		}

		final List<EmailDestinatario> destinatarios = email.getDestinatarios();
		final List<EmailExterno> externos = email.getExternos();
		
		// A mail with no id is new, and a new mail without a status starts as PENDENTE; an
		// existing mail keeps whatever status it carries.
		final Boolean newMail = email.getId().getIdEmail() == null;
		if (newMail && email.getStatus() == null) {
			email.setStatus(TipoStatusEmail.PENDENTE.getCode());
		}

		// Recipient lists are detached so the header is saved on its own. Each recipient is then
		// saved separately once the e-mail id is known.
		email.setDestinatarios(null);
		email.setExternos(null);
		// The attachments text is cut to its first 255 characters, so a 300-character value keeps
		// characters 0 to 254.
		if (email.getAnexos() != null) {
			String oidAnexos = email.getAnexos();
			if (oidAnexos.length() > 255) {
				oidAnexos = email.getAnexos().substring(0, 255);
			}
			email.setAnexos(oidAnexos);
		}

		// The result carries the generated or existing e-mail id, which the recipient, external
		// and content rows below copy into their keys.
		final Email result = this.emailDAO.save(email);
		if (destinatarios != null) {
			for (final EmailDestinatario dest : destinatarios) {
				if (dest.getId().getIdEmail() == null) {
					dest.getId().setIdEmail(result.getId().getIdEmail());
				}
				this.emailDAO.saveDestinatario(dest);
			}
		}

		if (externos != null && !externos.isEmpty()) {
			// Sequences for external recipients continue from the DAO's next value. For example,
			// next 3 with two recipients lacking a sequence gives 3 and 4, while a recipient that
			// already has a sequence keeps it and does not advance the counter.
			Integer maxSeq = this.emailDAO.getNextSeqExterno(result.getId().getIdEmpresa(), result.getId().getIdEmail());
			for (final EmailExterno dest : externos) {
				if (dest.getId().getIdEmpresa() == null) {
					dest.getId().setIdEmpresa(result.getId().getIdEmpresa());
				}
				if (dest.getId().getIdEmail() == null) {
					dest.getId().setIdEmail(result.getId().getIdEmail());
				}
				if (dest.getId().getSequencia() == null) {
					dest.getId().setSequencia(maxSeq++);
				}
				
				this.emailDAO.saveExterno(dest);
			}
			result.setExternos(externos);
		}

		// The body is saved as a separate content row keyed by company and e-mail id.
		final EmailConteudo emlTxt = new EmailConteudo();
		emlTxt.getId().setIdEmpresa(result.getId().getIdEmpresa());
		emlTxt.getId().setIdEmail(result.getId().getIdEmail());
		emlTxt.setConteudo(conteudo);
		emailDAO.saveConteudo(emlTxt);

		// Recipient rows stored for this mail whose user is not in the given list are deleted
		// together. For example, stored users 1, 2 and 3 with a list of 1 and 3 deletes 2.
		final ArrayList<Integer> usersDelete = new ArrayList<>();
		final List<EmailDestinatario> destsDB = emailDAO.findDestinatarios(result.getId().getIdEmail(),
				result.getId().getIdEmpresa());
		for (final EmailDestinatario item : destsDB) {
			boolean found = false;
			for (final EmailDestinatario itemDest : destinatarios) {
				if (item.getId().getIdUsuarioDestino().equals(itemDest.getId().getIdUsuarioDestino())) {
					found = true;
					break;
				}
			}
			if (!found) {
				usersDelete.add(item.getId().getIdUsuarioDestino());
			}
		}

		if (usersDelete.size() > 0) {
			emailDAO.deleteDestinatarios(result.getId().getIdEmpresa(), result.getId().getIdEmail(), usersDelete);
		}

		// Returns the e-mail id, which is new for an inserted mail.
		return result.getId().getIdEmail();
	}

	@Override
	@Transactional
	public Boolean cleanupCachedMail() throws BusinessException {
		// Takes at most 25 mails in CACHE status. A mail whose access key equals the string form
		// of any lock key stays cached, and the rest move to PENDENTE with a null send time.
		final List<Email> mailsCache = this.findEmails(null, null, null, null, TipoStatusEmail.CACHE, 25, null);
		final List<BloqueioModulo> bloqueios = this.bloqueioDAO.findAll();

		final ArrayList<Email> mailsActive = new ArrayList<>();

		boolean flag = false;
		for (final Email mail : mailsCache) {
			flag = false;
			for (final BloqueioModulo bloqueio : bloqueios) {
				// Compares the mail's access key text with the lock key converted to a string, so
				// key 15 matches '15'.
				if (mail.getChaveAcesso().equals(bloqueio.getId().getIdChave().toString())) {
					flag = true;
				}
			}

			if (!flag) {
				mailsActive.add(mail);
			}
		}

		LOG.debug("Emails em Cache, para ativar: {}", mailsActive.size());

		for (final Email mail : mailsActive) {
			this.emailDAO.updateEnvio(mail.getId().getIdEmpresa(), mail.getId().getIdEmail(), null,
					TipoStatusEmail.PENDENTE);
		}

		return true;
	}

	@Override
	@Transactional
	public Boolean cleanupOpenSessions() throws BusinessException {
		// The cutoff is 30 minutes before now; an active session logged in at or before it gets
		// logout set to now, and later logins are kept.
		final LocalDateTime trintaMinutos = LocalDateTime.now().minus(30, ChronoUnit.MINUTES);

		int countFinal = 0;

		final List<UsuarioSessao> sessoes = this.usuarioSessaoDAO.findSessoesAtivas();
		for (final UsuarioSessao sessao : sessoes) {
			// Uses the login time, not any later activity, to decide whether a session is closed.
			if (sessao.getDatHorLogin().isAfter(trintaMinutos)) {
				continue;
			}

			countFinal++;
			sessao.setDatHorLogout(LocalDateTime.now());
			this.usuarioSessaoDAO.save(sessao);
		}

		LOG.debug("Sessoes finalizadas (logout): {}", countFinal);

		return true;
	}

	@Override
	public Email getEmailById(final Integer idEmail, final Integer idEmpresa) {
		return emailDAO.getById(idEmail, idEmpresa);
	}

	@Override
	public Email getEmailByAssunto(final Integer idEmpresa, final String assunto) {
		return this.emailDAO.getByAssunto(idEmpresa, assunto);
	}

	@Override
	public Optional<Email> getEmailByChaveAcesso(final Integer idEmpresa, final String chaveAcesso, final List<TipoStatusEmail> status) {
		// Both company and access key are required. The first mail the DAO returns for the given
		// statuses is the one used.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (chaveAcesso == null || chaveAcesso.isEmpty()) {
			throw new BusinessException("Chave de acesso não informada.");
		}

		List<Email> mailLst = this.emailDAO.findEmailsByChaveAcesso(idEmpresa, chaveAcesso, status);
		if (mailLst != null && !mailLst.isEmpty()) {
			return Optional.of(mailLst.get(0));
		}

		List<Email> emails = this.emailDAO.findEmailsByChaveAcesso(idEmpresa, chaveAcesso, status);
		if (emails == null || emails.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(emails.get(0));
	}

	@Override
	public List<Email> findEmails(final String search, final String destinatario, final LocalDate datInicial, final LocalDate datFinal,
			final TipoStatusEmail statusEmail, final Integer rowsLimit, final TipoModulo modulo) {
		LOG.debug("findEmails({},'{}, {}','{}',{},{}, modulo={})", search, destinatario, datInicial, datFinal, statusEmail, rowsLimit, modulo);

		final List<Email> emails = this.emailDAO.findAll(search, destinatario, datInicial, datFinal, statusEmail, rowsLimit, modulo);
		// The DAO result is cut again to rowsLimit: 30 rows with limit 25 returns the first 25. A
		// negative limit gives an empty view, and a null limit returns everything.
		if (rowsLimit != null && emails.size() > rowsLimit) {
			return emails.subList(0, Math.max(rowsLimit, 0));
		}

		return emails;
	}

	@Override
	public List<EmailDestinatario> findDestinatariosByEmail(final Integer idEmail, final Integer idEmpresa) {
		return emailDAO.findDestinatarios(idEmail, idEmpresa);
	}

	@Override
	public List<EmailExterno> findDestinatariosExternosByEmail(final Integer idEmail, final Integer idEmpresa) {
		return emailDAO.findExternos(idEmail, idEmpresa);
	}

	@Override
	public BloqueioModulo getBloqueioById(final Integer idEmpresa, final Integer id, final Integer modulo) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (id == null || id.equals(0)) {
			throw new BusinessException("Identificador da chave não informado.");
		}

		// Company and key are required and zero counts as missing; the module is passed as given,
		// including null.
		return bloqueioModuloRepository.findByIdIdEmpresaAndIdIdChaveAndIdModulo(idEmpresa, id, modulo).orElse(null);
	}

	@Override
	@Transactional
	public BloqueioModulo saveBloqueio(final Empresa empresa, final Integer id, final Integer modulo,
			final UsuarioSessao usuario) throws BusinessException {
		// A lock is exclusive per company, key and module. An existing one always throws, with a
		// different message when it already belongs to the caller.
		if (modulo == null) {
			throw new BusinessException("Modulo não encontrado");
		}

		final BloqueioModulo bloqueioDb = bloqueioModuloRepository
				.findByIdIdEmpresaAndIdIdChaveAndIdModulo(empresa.getId(), id, modulo).orElse(null);

		if (bloqueioDb != null) {
			final Integer idUsuarioLogado = usuario.getId().getIdUsuario();
			final Integer idUsuarioBloqueio = bloqueioDb.getIdUsuario();

			// Compares user ids only, so the same user in another session is told it already holds
			// the lock.
			if (idUsuarioBloqueio.equals(idUsuarioLogado)) {
				throw new BusinessException("Mesmo usuário/sessão já possui o bloqueio");
			}

			throw new BusinessException("Já existe bloqueio. Usuário: " + bloqueioDb.getUsuario().getNome()
					+ " | Referência remota: " + bloqueioDb.getDatHorSincronizado());
		}

		// A new lock records the user entity and id, the API session token, and the same now value
		// for both the lock time and the last sync time.
		final BloqueioModulo bloqueio = new BloqueioModulo();
		bloqueio.setEmpresa(empresa);
		bloqueio.setIdModulo(modulo);
		bloqueio.getId().setIdEmpresa(empresa.getId());
		bloqueio.getId().setIdChave(id);
		bloqueio.setDatHorBloqueio(LocalDateTime.now());
		bloqueio.setDatHorSincronizado(LocalDateTime.now());
		bloqueio.setUsuario(usuario.getUsuario());
		bloqueio.setIdUsuario(usuario.getUsuario().getId());
		bloqueio.setSessao(usuario.getSessionApi());

		return bloqueioModuloRepository.save(bloqueio);
	}

	@Override
	@Transactional
	public BloqueioModulo deleteBloqueio(final Empresa empresa, final Integer id, final Integer modulo,
			final UsuarioSessao usuario) throws BusinessException {
		// Only the user holding the lock may delete it; another user gets the 'already locked'
		// message, and a missing lock throws as well.
		final BloqueioModulo bloqueio = bloqueioModuloRepository
				.findByIdIdEmpresaAndIdIdChaveAndIdModulo(empresa.getId(), id, modulo).orElse(null);
		
		if (bloqueio != null) {
			final Integer idUsuarioLogado = usuario.getId().getIdUsuario();
			final Integer idUsuarioBloqueio = bloqueio.getIdUsuario();
			if (!idUsuarioBloqueio.equals(idUsuarioLogado)) {
				throw new BusinessException("Já existe bloqueio. Usuário: " + bloqueio.getUsuario().getNome()
				+ " | Referência remota: " + bloqueio.getDatHorSincronizado());			
			}
		}

		if (bloqueio == null) {
			throw new BusinessException("Bloqueio para exclusão não foi encontrado.");
		}

		try {
			bloqueioModuloRepository.delete(bloqueio);
		} catch (final DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}

		return bloqueio;
	}

	@Override
	@Transactional
	public Boolean deleteBloqueiosAntigos(final LocalDateTime timeUntil) throws BusinessException {
		try {
			// Removal of locks older than timeUntil is done by the DAO; a DataAccessException is
			// rethrown as a BusinessException with its message.
			this.bloqueioDAO.deleteAntigos(timeUntil);
		} catch (final DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		return true;
	}

	@Override
	@Transactional
	public BloqueioModulo updateBloqueio(final Empresa empresa, final Integer id, final Integer modulo,
			final UsuarioSessao usuario) {
		// Acts as a keep-alive for a lock. It returns null when there is no lock, throws when
		// another user holds it, and returns null when either session token is blank.
		final BloqueioModulo bloqueio = this.getBloqueioById(empresa.getId(), id, modulo);
		if (bloqueio == null) {
			return null;
		}

		final Integer idUsuarioLogado = usuario.getId().getIdUsuario();
		final Integer idUsuarioBloqueio = bloqueio.getIdUsuario();
		if (!idUsuarioBloqueio.equals(idUsuarioLogado)) {
			throw new BusinessException("Já existe bloqueio. Usuário: " + bloqueio.getUsuario().getNome()
				+ " | Referência remota: " + bloqueio.getDatHorSincronizado());			
		} else if (usuario.getSessionApi() == null || usuario.getSessionApi().isEmpty()
				|| bloqueio.getSessao() == null || bloqueio.getSessao().isEmpty()) {
			return null;
		}

		// The sync time is refreshed only when the stored session equals the caller's. A different
		// session returns the lock unchanged, and no save is called either way.
		if (bloqueio.getSessao().equals(usuario.getSessionApi())) {
			bloqueio.setDatHorSincronizado(LocalDateTime.now());
		} else {
			return bloqueio;
		}

		return bloqueio;
	}

	@Override
	public BloqueioModulo getBloqueioById(final Integer idEmpresa, final Integer idChave) {
		// Uses BloqueioDAO by company and key only, with no module, unlike the three-argument
		// overload that goes through the repository.
		return this.bloqueioDAO.getById(idEmpresa, idChave);
	}

	@Override
	@Transactional
	public BloqueioModulo saveBloqueio(final BloqueioModulo bloqueio, final String usuario) throws BusinessException {
		// The user id recorded on save is the one already on the lock, not the login string passed
		// in.
		return this.bloqueioDAO.save(bloqueio, bloqueio.getIdUsuario());
	}

	@Override
	@Transactional
	public void deleteBloqueio(final Integer idEmpresa, final Integer idChave) throws BusinessException {
		// A missing lock is not an error; nothing is deleted.
		final BloqueioModulo bloqueio = this.bloqueioDAO.getById(idEmpresa, idChave);
		if (bloqueio != null) {
			this.bloqueioDAO.delete(bloqueio);
		}
	}

	@Override
	@Transactional
	public BloqueioModulo updateBloqueio(final Integer idEmpresa, final Integer idChave, final String sessao) {
		final BloqueioModulo bloqueio = this.bloqueioDAO.getById(idEmpresa, idChave);
		// Refreshes the sync time through the DAO only when the stored session matches. The lock
		// returned is the one loaded before that update.
		if (bloqueio != null && bloqueio.getSessao().equals(sessao)) {
			this.bloqueioDAO.update(idEmpresa, idChave, LocalDateTime.now());
		}
		return bloqueio;
	}

	@Override
	@Transactional
	public Integer updateEnvioMail(final Integer idEmpresa, final Integer idEmail, final LocalDateTime datHorEnvio,
			final TipoStatusEmail statusEnvio) {
		// Returns the number of rows the status update touched; the body purge below does not
		// change that count.
		final int linhas = emailDAO.updateEnvio(idEmpresa, idEmail, datHorEnvio, statusEnvio);
		// A sent e-mail flagged expurgarCorpo keeps no body.
		if (TipoStatusEmail.ENVIADO.equals(statusEnvio)) {
			emailDAO.expurgarCorpo(idEmpresa, idEmail);
		}
		return linhas;
	}

	@Override
	@Transactional
	public Integer updateMailError(final Integer idEmpresa, final Integer idEmail, final String errorMsg) {
		// The event time is taken here, so the DAO stores the moment of the call next to the error
		// text.
		final LocalDateTime datHorEvento = LocalDateTime.now();
		return this.emailDAO.updateMailError(idEmpresa, idEmail, datHorEvento, errorMsg);
	}

	@Override
	@Transactional
	public Integer updateMailCancel(final Integer idEmpresa, final Integer idEmail, final String cancelMsg, final Integer idUsuario) {
		// Builds a reference by the composite key, sets the cancel event fields and CANCELADO
		// status, then saves it. A non-null save result is reported as 1 row, otherwise 0.
		final Email email = emailDAO.getReferenceById(new EmailPK(idEmpresa, idEmail)); 
		email.setDatHorEvento(LocalDateTime.now());
		email.setIdUsuarioEvento(idUsuario);
		email.setEvento(cancelMsg);
		email.setStatus(TipoStatusEmail.CANCELADO.getCode());
		
		return this.emailDAO.save(email) != null ? 1 : 0;
	}

	@Override
	public UsuarioPreferencia getPreferenciaByTipo(final Integer idUsuario, final String refTipo, final String descricao) {
		// When several preferences match, the first one returned by the DAO is used; none gives
		// null.
		final List<UsuarioPreferencia> prefs = this.findPreferenciasByTipo(idUsuario, refTipo, descricao);
		if (prefs == null || prefs.isEmpty()) {
			return null;
		}

		return prefs.get(0);
	}

	@Override
	public List<UsuarioPreferencia> findPreferenciasByTipo(final Integer idUsuario, final String refTipo, final String descricao) {
		return this.usuarioPreferenciaDAO.findByRef(idUsuario, refTipo, descricao);
	}

	@Override
	@Transactional
	public void savePreferencia(final Integer idEmpresa, final Integer idUsuario, final String refTipo, final String descricao, final String content) throws BusinessException {
		// Upserts by user, type and description. The first match gets the new content and company;
		// with no match, a new row is created with all fields.
		final List<UsuarioPreferencia> prefs = this.findPreferenciasByTipo(idUsuario, refTipo, descricao);
		UsuarioPreferencia usrPref = null;

		if (prefs != null && !prefs.isEmpty()) {
			usrPref = prefs.get(0);
			usrPref.setPreferencia(content);
			usrPref.setIdEmpresa(idEmpresa);
		} else {
			usrPref = new UsuarioPreferencia();
			usrPref.setIdUsuario(idUsuario);

			usrPref.setTipo(refTipo);
			usrPref.setDescricao(descricao);

			usrPref.setIdEmpresa(idEmpresa);
			usrPref.setPreferencia(content);
		}

		usuarioPreferenciaDAO.save(usrPref, idUsuario);
	}

	@Override
	public Integer getCountTable(final String tableName, final String columnName, final Object columnValue) {
		return this.coreDAO.getCountColumnByTable(tableName, columnName, columnValue);
	}

	@Override
	public Integer getCountTable(final String tableName, final String[] columnName, final Object[] keyValues) {
		return this.coreDAO.getCountColumnByTable(tableName, columnName, keyValues);
	}

	@Override
	public List<Object[]> findByTableAndColumns(final String entityName, final String keyColumn,
			final List<String> listColumns, final List<KeyValue> paramNameVal, final String orderColumn) {
		return this.coreDAO.findTableAndColumns(entityName, keyColumn, listColumns, paramNameVal, orderColumn);
	}

	@Override
	@Transactional
	public void saveEmpresaPreferencia(final Integer idEmpresa, final String modulo, final Integer idUsuario,
			final String refTipo, final String descricao, final String content) throws BusinessException {
		// Upserts by company, type and module. An existing row only has its content replaced, even
		// with null, and keeps its original inserting user.
		final List<EmpresaPreferencia> prefs = this.empresaPreferenciaDAO.findByRef(idEmpresa, refTipo, modulo);
		EmpresaPreferencia empPref = null;

		if (prefs != null && !prefs.isEmpty()) {
			empPref = prefs.get(0);
			empPref.setPreferencia(content);
		} else {
			empPref = new EmpresaPreferencia();
			empPref.getId().setTipo(refTipo);
			empPref.getId().setIdEmpresa(idEmpresa);
			empPref.getId().setModulo(modulo);

			// On insert, descricao is stored as the preference only when content is null, because
			// a non-null content overwrites it. For example, descricao 'x' with content 'y' stores
			// 'y'.
			if (descricao != null) {
				empPref.setPreferencia(descricao);
			}
			if (content != null) {
				empPref.setPreferencia(content);
			}

			empPref.setIdUsuarioIns(idUsuario);
		}

		this.empresaPreferenciaDAO.save(empPref, idUsuario);
	}

	@Override
	public Map<String, DicionarioPropertyVO> findConfiguracaoCampos(final Integer idEmpresa, final TipoModulo tipoModulo) {
		// Only PLEITOS, CORRESPONDENCIAS and OBRIGACOES have a preference name; any other module
		// returns null before any lookup.
		String configName = null;
		if (tipoModulo.equals(TipoModulo.PLEITOS)) {
			configName = "CONFIGURACAO_CAMPOS_PLEITO";
		} else if (tipoModulo.equals(TipoModulo.CORRESPONDENCIAS)) {
			configName = "CONFIGURACAO_CAMPOS_CORRESPONDENCIA";
		} else if (tipoModulo.equals(TipoModulo.OBRIGACOES)) {
			configName = "CONFIGURACAO_CAMPOS_OBRIGACAO";
		}

		if (configName == null) {
			return null;
		}

		final List<EmpresaPreferencia> prefs = this.empresaPreferenciaDAO.findByRef(idEmpresa, configName, tipoModulo.getSigla());

		final HashMap<String, DicionarioPropertyVO> empConfig = new HashMap<>();

		try {
			if (prefs != null && !prefs.isEmpty()) {
				for (final EmpresaPreferencia prefIte : prefs) {
					if (prefIte.getPreferencia() != null) {
						// Each non-null preference holds a JSON array of field definitions. The
						// first definition seen for a field name wins across all preferences.
						final ArrayList<DicionarioPropertyVO> prefDict = jsonMapper.readValue(prefIte.getPreferencia(),
								new TypeReference<ArrayList<DicionarioPropertyVO>>() {
								});
						if (prefDict != null && !prefDict.isEmpty()) {
							for (final DicionarioPropertyVO iteDict : prefDict) {
								if (!empConfig.containsKey(iteDict.getName())) {
									empConfig.put(iteDict.getName(), iteDict);
								}
							}
						}
					}
				}
			}
		} catch (final JacksonException jsonpExc) {
			// Any JSON error discards the whole company configuration and makes the method return
			// null instead of a partial map.
			LOG.error("jsonpExc", jsonpExc);
			return null;
		}

		// The base dictionary is loaded from the classpath file for the module, filtered to the
		// module's main entity.
		Map<String, DicionarioPropertyVO> mapDict = null;
		if (tipoModulo.equals(TipoModulo.PLEITOS)) {
			mapDict = this.loadEntidadeDicionario(tipoModulo, "pleito");
		} else if (tipoModulo.equals(TipoModulo.CORRESPONDENCIAS)) {
			mapDict = this.loadEntidadeDicionario(tipoModulo, "correspondencia");
		} else if (tipoModulo.equals(TipoModulo.OBRIGACOES)) {
			mapDict = this.loadEntidadeDicionario(tipoModulo, "obrigacao");
		}

		// Without company settings the whole base dictionary is returned. Otherwise only required
		// base fields missing from the company settings are added: base a (required), b, c
		// (required) with company settings [b] gives b, a, c.
		if (empConfig.isEmpty()) {
			for (final String keyField : mapDict.keySet()) {
				empConfig.put(keyField, mapDict.get(keyField));
			}
		} else {
			DicionarioPropertyVO baseDict = null;
			for (final String keyField : mapDict.keySet()) {
				baseDict = mapDict.get(keyField);
				if (baseDict.getRequired() != null && baseDict.getRequired().equals(true)) {
					boolean foundBase = false;
					for (final DicionarioPropertyVO iteDict : empConfig.values()) {
						if (iteDict.getName().equals(baseDict.getName())) {
							foundBase = true;
							break;
						}
					}

					if (!foundBase) {
						empConfig.put(baseDict.getName(), baseDict);
					}
				}
			}
		}

		return empConfig;
	}

	@Override
	public Map<String, DicionarioPropertyVO> findConfiguracaoCampos(final List<Integer> empresasId, final TipoModulo tipoModulo) {
		// Only PLEITOS and CORRESPONDENCIAS are handled here; any other module returns null.
		String configName = null;
		if (tipoModulo.equals(TipoModulo.PLEITOS)) {
			configName = "CONFIGURACAO_CAMPOS_PLEITO";
		} else if (tipoModulo.equals(TipoModulo.CORRESPONDENCIAS)) {
			configName = "CONFIGURACAO_CAMPOS_CORRESPONDENCIA";
		}

		if (configName == null) {
			return null;
		}

		final HashMap<String, DicionarioPropertyVO> empConfig = new HashMap<>();

		// Companies are merged in list order and the first company to define a field name wins. A
		// JSON error for one company is logged, keeps what that company already added, and moves
		// on to the next.
		for (final Integer idEmpresa : empresasId) {
			final List<EmpresaPreferencia> prefs = this.empresaPreferenciaDAO.findByRef(idEmpresa, configName, tipoModulo.getSigla());
			try {
				if (prefs != null && !prefs.isEmpty()) {
					for (final EmpresaPreferencia prefIte : prefs) {
						if (prefIte.getPreferencia() != null) {
							final ArrayList<DicionarioPropertyVO> prefDict = jsonMapper.readValue(prefIte.getPreferencia(),
									new TypeReference<ArrayList<DicionarioPropertyVO>>() {
									});
							if (prefDict != null && !prefDict.isEmpty()) {
								for (final DicionarioPropertyVO iteDict : prefDict) {
									if (!empConfig.containsKey(iteDict.getName())) {
										empConfig.put(iteDict.getName(), iteDict);
									}
								}
							}
						}
					}
				}
			} catch (final JacksonException jsonpExc) {
				LOG.error("jsonpExc", jsonpExc);
			}
		}

		// Any module that reaches this point and is not PLEITOS uses the correspondence entity
		// dictionary.
		final Map<String, DicionarioPropertyVO> mapDict = this.loadEntidadeDicionario(tipoModulo,
				tipoModulo.equals(TipoModulo.PLEITOS) ? "pleito" : "correspondencia");

		if (empConfig.isEmpty()) {
			for (final String keyField : mapDict.keySet()) {
				empConfig.put(keyField, mapDict.get(keyField));
			}
		} else {
			DicionarioPropertyVO baseDict = null;
			for (final String keyField : mapDict.keySet()) {
				baseDict = mapDict.get(keyField);
				if (baseDict.getRequired() != null && baseDict.getRequired().equals(true)) {
					boolean foundBase = false;
					for (final DicionarioPropertyVO iteDict : empConfig.values()) {
						if (iteDict.getName().equals(baseDict.getName())) {
							foundBase = true;
							break;
						}
					}

					if (!foundBase) {
						empConfig.put(baseDict.getName(), baseDict);
					}
				}
			}
		}

		return empConfig;
	}

	@Override
	public ConfiguracaoInterfaceVO findConfiguracaoInterface(final TipoModulo tipoModulo, final Integer idEmpresa,
			final String interfaceName) {
		// A missing or unreadable file gives null, as does a file where no entry has the given
		// name; the first matching entry wins.
		final List<ConfiguracaoInterfaceVO> configs = lerConfiguracoesInterface(tipoModulo, idEmpresa);
		if (configs == null || configs.isEmpty()) {
			return null;
		}

		for (final ConfiguracaoInterfaceVO prefIte : configs) {
			if (prefIte.getName().equals(interfaceName)) {
				return prefIte;
			}
		}

		return null;
	}

	@Override
	public Map<String, ConfiguracaoInterfaceVO> findConfiguracaoInterfaceByFluxo(final TipoModulo tipoModulo,
			final Integer idEmpresa, final String interfaceName) {
		final List<ConfiguracaoInterfaceVO> configs = lerConfiguracoesInterface(tipoModulo, idEmpresa);
		// A missing or unreadable file gives null, while a file with no entry for this name gives
		// an empty map.
		if (configs == null) {
			return null;
		}

		// The first entry of a page wins for a repeated flow type.
		final Map<String, ConfiguracaoInterfaceVO> porFluxo = new LinkedHashMap<>();
		for (final ConfiguracaoInterfaceVO prefIte : configs) {
			if (prefIte.getName().equals(interfaceName)) {
				porFluxo.putIfAbsent(prefIte.getTipoFluxo(), prefIte);
			}
		}
		return porFluxo;
	}

	/**
	 * Reads the module's screen configuration file, "<repo path>/cfg/<file>". A missing file or
	 * unreadable JSON gives null.
	 */
	private List<ConfiguracaoInterfaceVO> lerConfiguracoesInterface(final TipoModulo tipoModulo,
			final Integer idEmpresa) {
		String configName = null;
		// Only CORRESPONDENCIAS and OBRIGACOES have a screen file; other modules throw instead of
		// returning null.
		if (tipoModulo.equals(TipoModulo.CORRESPONDENCIAS)) {
			configName = "telas-corresp.json";
		} else if (tipoModulo.equals(TipoModulo.OBRIGACOES)) {
			configName = "telas-obrigacao.json";
		}

		if (configName == null) {
			throw new BusinessException("Nome de configuração não informado/definido.");
		}

		try {
			// getRepoPath throws for a null or zero company, so those inputs fail here rather than
			// returning null.
			final File configFile = Paths.get(getRepoPath(idEmpresa), "cfg", configName).toFile();
			if (!configFile.exists()) {
				LOG.error("Arquivo '{}' não foi encontrado.", configFile.toString());
				return null;
			}

			try (final InputStream inputStream = new FileInputStream(configFile)) {
				return jsonMapper.readValue(inputStream, new TypeReference<List<ConfiguracaoInterfaceVO>>() {
				});
			}
		} catch (final JacksonException jsonpExc) {
			LOG.error("jsonpExc", jsonpExc);
			return null;
		} catch (final IOException ioExc) {
			LOG.error("ioExc", ioExc);
			return null;
		}
	}

	@Override
	public ConfiguracaoInterfaceVO findConfiguracaoInterfaceByFluxo(final String tipoFluxo, final Integer idEmpresa,
			final String interfaceName) {
		// All three arguments are required. A missing database configuration is an error naming
		// the company, page and flow, not a null.
		if (tipoFluxo == null) {
			throw new BusinessException("Tipo de fluxo não informado.");
		}

		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (interfaceName == null || interfaceName.isBlank()) {
			throw new BusinessException("Nome da interface não informado.");
		}

		final ConfiguracaoInterface entity = configuracaoInterfaceService
				.findOptionalByRefPage(idEmpresa, interfaceName, tipoFluxo)
				.orElse(null);

		if (entity == null) {
			throw new BusinessException(
					String.format("Configuração de interface não encontrada (empresa=%s, page=%s, fluxo=%s)",
							idEmpresa, interfaceName, tipoFluxo));
		}

		return converterParaVO(entity);
	}

	private ConfiguracaoInterfaceVO converterParaVO(final ConfiguracaoInterface entity) {
		final ConfiguracaoInterfaceVO vo = new ConfiguracaoInterfaceVO();

		vo.setName(entity.getId().getPage());
		vo.setTipoFluxo(entity.getId().getTipoFluxo());

		try {
			// One map merges four JSON columns by field name, keeping keys in first-seen order
			// across ignore, mask, rename and disable. For example, ignore ["cpf"] plus mask
			// [{"key":"cpf","value":"###"}] gives one cpf entry with both settings.
			final Map<String, FieldConfig> fields = new LinkedHashMap<>();

			mergeIgnoreFields(fields, entity.getIgnoreFields());
			mergeMaskFields(fields, entity.getMaskFields());
			mergeRenameFields(fields, entity.getRenameFields());
			mergeDisableFields(fields, entity.getDisableFields());

			vo.setFields(fields);

			return vo;

		} catch (final Exception e) {
			LOG.error("Erro ao converter ConfiguracaoInterface para VO", e);
			throw new BusinessException("Erro ao processar configuração da interface.");
		}
	}

	private void mergeIgnoreFields(final Map<String, FieldConfig> fields,
			final String json) {
		parseJsonArray(json).forEach(key -> getOrCreate(fields, key).setIgnoreField(true));
	}

	private void mergeMaskFields(final Map<String, FieldConfig> fields, final String json) {
		parseJsonKeyValue(json).forEach((key, value) -> getOrCreate(fields, key).setMask(value));
	}

	private void mergeRenameFields(final Map<String, FieldConfig> fields,
			final String json) {
		parseJsonKeyValue(json).forEach((key, value) -> getOrCreate(fields, key).setRenameLabel(value));
	}

	private void mergeDisableFields(final Map<String, FieldConfig> fields,
			final String json) {
		parseJsonArray(json).forEach(key -> getOrCreate(fields, key).setDisableField(true));
	}

	private FieldConfig getOrCreate(final Map<String, FieldConfig> fields, final String key) {
		// Creates the field entry on first use so later merges add to the same object instead of
		// replacing it.
		return fields.computeIfAbsent(key, k -> new FieldConfig());
	}

	private List<String> parseJsonArray(final String json) {
		// Null or blank text means no fields. Text that parses to anything other than an array is
		// a format error.
		if (json == null || json.isBlank()) {
			return List.of();
		}

		try {
			final JsonNode node = this.jsonMapper.readTree(json);

			if (!node.isArray()) {
				throw new BusinessException("Formato inválido de configuração.");
			}

			final List<String> keys = new ArrayList<>();

			for (final JsonNode item : node) {
				// Only text items are kept, so ["a", 1, "b"] gives [a, b].
				if (item.isTextual()) {
					keys.add(item.asText());
				}
			}

			return keys;

		} catch (final BusinessException e) {
			throw e;
		} catch (final Exception e) {
			LOG.error("Erro ao fazer parse do JSON array", e);
			throw new BusinessException("Erro ao processar configuração.");
		}
	}

	private Map<String, String> parseJsonKeyValue(final String json) {
		if (json == null || json.isBlank()) {
			return Map.of();
		}

		try {
			final JsonNode node = this.jsonMapper.readTree(json);

			if (!node.isArray()) {
				throw new BusinessException("Formato inválido de configuração.");
			}

			final Map<String, String> result = new LinkedHashMap<>();

			for (final JsonNode item : node) {
				if (item.isObject()) {
					// Each object item needs both "key" and "value". A missing one makes get
					// return null, which ends in the generic BusinessException; non-object items
					// are skipped, and a repeated key keeps its last value.
					result.put(item.get("key").asText(), item.get("value").asText());
				}
			}

			return result;

		} catch (final BusinessException e) {
			throw e;
		} catch (final Exception e) {
			LOG.error("Erro ao fazer parse do JSON key-value", e);
			throw new BusinessException("Erro ao processar configuração.");
		}
	}

	@Override
	public List<DicionarioVO> loadDicionario(final TipoModulo modulo) {
		LOG.debug("Iniciando loadDicionario, modulo={}...", modulo);
		// Modules not listed below, including CORRESPONDENCIAS, use the correspondence dictionary
		// file.
		String dictName = "dicionarios/dict-corresp.json";

		if (modulo.equals(TipoModulo.OBRIGACOES)) {
			dictName = "dicionarios/dict-obrigacoes.json";
		} else if (modulo.equals(TipoModulo.MEIO_AMBIENTE)) {
			dictName = "dicionarios/dict-ambiental.json";
		} else if (modulo.equals(TipoModulo.ATIVOS)) {
			dictName = "dicionarios/dict-ativos.json";
		} else if (modulo.equals(TipoModulo.PLEITOS)) {
			dictName = "dicionarios/dict-pleitos.json";
		} else if (modulo.equals(TipoModulo.SIGACO)) {
			dictName = "dicionarios/dict-sigaco.json";
		}

		try (final InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(dictName)) {
			final List<DicionarioVO> dicionarioData = this.jsonMapper.readValue(inputStream,
					new TypeReference<List<DicionarioVO>>() {
			});

			// Each entity with a parent gets the parent's properties appended, in list order. A
			// grandparent's properties reach an entity only if its parent was processed earlier in
			// the list.
			for (final DicionarioVO dicionario : dicionarioData) {
				final String entidadePai = dicionario.getEntidadePai();
				if (entidadePai != null && !entidadePai.isEmpty()) {
					for (final DicionarioVO item : dicionarioData) {
						if (item.getEntidade().equals(entidadePai)) {
							dicionario.getProperties().addAll(item.getProperties());
						}
					}
				}
			}

			return dicionarioData;

		} catch (final JsonParseException jsonExc) {
			LOG.error("jsonExc", jsonExc);
			return null;
		} catch (final JacksonException jsonExc) {
			LOG.error("jsonExc", jsonExc);
			return null;
		} catch (final IOException ioExc) {
			LOG.error("ioExc", ioExc);
			return null;
		}
	}

	@Override
	public Map<String, DicionarioPropertyVO> loadEntidadeDicionario(final TipoModulo modulo, final String entidade) {
		LOG.debug("Iniciando loadEntidadeDicionario, entidade={}...", entidade);
		// SIGACO has no mapping here, unlike loadDicionario, so it uses the correspondence file.
		String dictName = "dicionarios/dict-corresp.json";

		if (modulo.equals(TipoModulo.OBRIGACOES)) {
			dictName = "dicionarios/dict-obrigacoes.json";
		} else if (modulo.equals(TipoModulo.MEIO_AMBIENTE)) {
			dictName = "dicionarios/dict-ambiental.json";
		} else if (modulo.equals(TipoModulo.ATIVOS)) {
			dictName = "dicionarios/dict-ativos.json";
		} else if (modulo.equals(TipoModulo.PLEITOS)) {
			dictName = "dicionarios/dict-pleitos.json";
		}

		try (final InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(dictName)) {
			final List<DicionarioVO> dicionarioData = this.jsonMapper.readValue(inputStream,
					new TypeReference<List<DicionarioVO>>() {
			});

			final Map<String, DicionarioPropertyVO> lancamentos = new LinkedHashMap<>();

			for (final DicionarioVO dicionario : dicionarioData) {
				// The entity filter ignores case, but the parent lookup below compares names
				// exactly.
				if (!dicionario.getEntidade().equalsIgnoreCase(entidade)) {
					LOG.debug("Ignorando entidade '{}'", entidade);
					continue;
				}

				// Own properties are tagged with the entity name and keyed by property name.
				// Parent properties are added afterwards without a tag, and a parent property with
				// the same name replaces the own one while keeping its position.
				for (final DicionarioPropertyVO itemVO : dicionario.getProperties()) {
					itemVO.setEntity(dicionario.getEntidade());
					lancamentos.put(itemVO.getName(), itemVO);
				}

				final String entidadePai = dicionario.getEntidadePai();
				if (entidadePai != null && !entidadePai.isEmpty()) {
					for (final DicionarioVO itemPai : dicionarioData) {
						if (itemPai.getEntidade().equals(entidadePai)) {
							for (final DicionarioPropertyVO propItemVO : itemPai.getProperties()) {
								lancamentos.put(propItemVO.getName(), propItemVO);
							}
						}
					}
				}
			}

			return lancamentos;

		} catch (final JsonParseException jsonExc) {
			LOG.error("jsonExc", jsonExc);
			return null;
		} catch (final JacksonException jsonExc) {
			LOG.error("jsonExc", jsonExc);
			return null;
		} catch (final IOException ioExc) {
			LOG.error("ioExc", ioExc);
			return null;
		}
	}

	@Override
	public List<IndiceReajuste> findIndicesReajuste(final String search, final Integer idEmpresa) {
		return indiceReajusteDAO.findAll(search, idEmpresa);
	}

	@Override
	public IndiceReajuste getIndiceReajusteByAno(final Integer idEmpresa, final Integer ano) {
		// Returns the first index, in DAO order, whose current base text ends with '/' followed by
		// the year; none gives null.
		for (IndiceReajuste indice : indiceReajusteDAO.findAll(null, idEmpresa))
			if (indice.getDatabaseAtual().endsWith("/" + ano))
				return indice;
		return null;
	}

	@Override
	public IndiceReajuste getIndiceReajusteById(final Integer idIndice) {
		if (idIndice == null || idIndice.equals(0)) {
			throw new BusinessException("Identificador do índice não informado.");
		}

		return indiceReajusteDAO.getById(idIndice);
	}

	@Override
	@Transactional
	public IndiceReajuste saveIndiceReajuste(final IndiceReajuste indice, final Integer idUsuario) throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (indice == null) {
			throw new BusinessException("Índice de reajuste não informado.");
		} else if (indice.getDescricao() == null) {
			throw new BusinessException("Descrição de contrato não foi informada.");
		} else if (indice.getDatabaseContrato() == null) {
			throw new BusinessException("Data base de contrato não foi informada.");
		} else if (indice.getDatabaseAtual() == null) {
			throw new BusinessException("Data atual não foi informada.");
		}

		// Contract and current index values are looked up in the full history table by matching
		// each base reference text. Matching values are written back into the index being saved.
		Double indiceAtual = 0d, indiceCtr = 0d;

		final List<IndiceHistorico> indices = indiceHistoricoDAO.findAll();
		for (final IndiceHistorico idx : indices) {
			if (idx.getReferencia().equals(indice.getDatabaseContrato())) {
				if (indice.getIndiceContrato() == null || indice.getIndiceContrato().doubleValue() != indiceCtr.doubleValue()) {
					indiceCtr = idx.getIndice().doubleValue();
					indice.setIndiceContrato(new BigDecimal(indiceCtr.toString()));
				}
			}
			if (idx.getReferencia().equals(indice.getDatabaseAtual())) {
				if (indice.getIndiceAtual() == null || indice.getIndiceAtual().doubleValue() != indiceAtual.doubleValue()) {
					indiceAtual = idx.getIndice().doubleValue();
					indice.setIndiceAtual(new BigDecimal(indiceAtual.toString()));
				}
			}
		}

		// The adjustment ratio is the current value over the contract value, rounded to 5 decimals
		// HALF_EVEN. For example, 150 over 120 gives 1.25000.
		indiceAtual = indiceAtual / indiceCtr;

		final BigDecimal indiceIrt = BigDecimal.valueOf(indiceAtual).setScale(5, RoundingMode.HALF_EVEN);
		indice.setIndiceIrt(indiceIrt);

		return this.indiceReajusteDAO.save(indice, idUsuario);
	}

	@Override
	@Transactional
	public Boolean deleteIndiceReajuste(final Integer idIndice) throws BusinessException {
		final IndiceReajuste indice = this.indiceReajusteDAO.getById(idIndice);
		if (indice == null) {
			throw new BusinessException("Índice de reajuste para exclusão não foi encontrado.");
		}

		try {
			this.indiceReajusteDAO.delete(indice);
		} catch (final DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}

		return null;
	}

	@Override
	public List<IndiceHistorico> findIndicesHistorico(final String search) {
		return indiceHistoricoDAO.findAll(search);
	}

	@Override
	public IndiceHistorico getIndiceHistoricoById(final Integer idIndice) {
		if (idIndice == null || idIndice.equals(0)) {
			throw new BusinessException("Identificador do índice não informado.");
		}

		return indiceHistoricoDAO.getById(idIndice);
	}

	@Override
	@Transactional
	public IndiceHistorico saveIndiceHistorico(final IndiceHistorico indice, final Integer idUsuario) throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (indice == null) {
			throw new BusinessException("Dados doÍndice histórico não informado.");
		}

		// Null numeric fields are stored as zero.
		if (indice.getIndiceMes() == null) {
			indice.setIndiceMes(BigDecimal.ZERO);
		}
		if (indice.getAcumuladoAno() == null) {
			indice.setAcumuladoAno(BigDecimal.ZERO);
		}
		if (indice.getAcumuladoDozeMeses() == null) {
			indice.setAcumuladoDozeMeses(BigDecimal.ZERO);
		}
		if (indice.getIndice() == null) {
			indice.setIndice(BigDecimal.ZERO);
		}

		return this.indiceHistoricoDAO.save(indice, idUsuario);
	}

	@Override
	@Transactional
	public Boolean deleteIndiceHistorico(final Integer idIndice) throws BusinessException {
		final IndiceHistorico indice = this.indiceHistoricoDAO.getById(idIndice);
		if (indice == null) {
			throw new BusinessException("Índice de reajuste para exclusão não foi encontrado.");
		}

		try {
			this.indiceHistoricoDAO.delete(indice);
		} catch (final DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}

		return null;
	}

	@Override
	public List<IntegracaoExterna> findIntegracoesExternas(Integer idEmpresa, TipoModulo modulo,
			final TipoRefCode refCodeIntegracao) {
		// Any missing argument, an absent reference code or an empty JSON list gives null. A list
		// with no entry for the module gives an empty list.
		if (idEmpresa == null || modulo == null || refCodeIntegracao == null) {
			return null;
		}

		final String jsonTxt = this.refCodeDAO.getValueByName(idEmpresa, refCodeIntegracao.getRefName());

		if (jsonTxt != null) {
			try {
				final List<IntegracaoExterna> items = jsonMapper.readValue(jsonTxt,
						new TypeReference<List<IntegracaoExterna>>() {
						});

				if (items == null || items.isEmpty()) {
					return null;
				}

				final ArrayList<IntegracaoExterna> integracoes = new ArrayList<>();
				for (final IntegracaoExterna rowData : items) {
					// Entries without a module, or with a module other than the given module's
					// sigla, are dropped.
					if (rowData.getModulo() == null || !rowData.getModulo().equals(modulo.getSigla())) {
						continue;
					}

					integracoes.add(rowData);
				}

				return integracoes;
			} catch (final JacksonException jsonExc) {
				// A malformed JSON value is rethrown as a BusinessException wrapping the Jackson
				// error.
				LOG.error("jsonExc", jsonExc.getMessage());
				throw new BusinessException(jsonExc);
			}
		}

		return null;
	}
	
	@Override
	public Calendario getCalendario(Integer idEmpresa, LocalDate dataInicial) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.calendarioDAO.getById(idEmpresa, dataInicial);
	}

	@Override
	public List<Calendario> findCalendarios(Integer idEmpresa, LocalDate dataInicial) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return calendarioDAO.findAll(idEmpresa, dataInicial);
	}

	@Override
	public List<Calendario> findCalendariosDescending(Integer idEmpresa, LocalDate dataInicial) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.calendarioDAO.findAllDescending(idEmpresa, dataInicial);
	}

	@Override
	@Transactional
	public void gerarCalendario(final Integer idEmpresa, final Integer anoIni, final Integer anoFim) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (anoIni == null) {
			throw new BusinessException("Ano Inicial do calendário não foi informado.");
		} else if (anoFim == null) {
			throw new BusinessException("Ano Final do calendário não foi informado.");
		}

		// The range runs from January 1 of anoIni to December 31 of anoFim, and existing rows in
		// it are deleted before being rebuilt.
		final LocalDate datIni = LocalDate.of(anoIni, 1, 1);
		final LocalDate datFim = LocalDate.of(anoFim, 1, 1).with(TemporalAdjusters.lastDayOfYear());

		LOG.debug("Excluindo => {} à {}", datIni, datFim);
		this.calendarioDAO.deleteByEmpresaAndPeriodo(idEmpresa, datIni, datFim);

		// Rows are rebuilt in memory, then saved together and flushed so they are written before
		// the method returns.
		final List<Calendario> calList = this.atualizarDiasUteis(idEmpresa, datIni, datFim);
		this.calendarioDAO.saveAll(calList);
		this.calendarioDAO.flush();
	}

	private List<Calendario> atualizarDiasUteis(final Integer idEmpresa, LocalDate datIni, final LocalDate datFim) {
		final int ano = datIni.getYear();

		// Fixed holidays are built for the year of datIni only.
		final Map<LocalDate, String> feriadosFixos = new TreeMap<>();
		feriadosFixos.put(LocalDate.parse(String.format("%d-01-01", ano)), "Confraternização universal");
		feriadosFixos.put(LocalDate.parse(String.format("%d-04-21", ano)), "Tiradentes");
		feriadosFixos.put(LocalDate.parse(String.format("%d-05-01", ano)), "Dia do trabalhador");
		feriadosFixos.put(LocalDate.parse(String.format("%d-09-07", ano)), "Independência");
		feriadosFixos.put(LocalDate.parse(String.format("%d-10-12", ano)), "Nossa senhora aparecida");
		feriadosFixos.put(LocalDate.parse(String.format("%d-11-02", ano)), "Finados");
		feriadosFixos.put(LocalDate.parse(String.format("%d-11-15", ano)), "Proclamação república");
		feriadosFixos.put(LocalDate.parse(String.format("%d-12-25", ano)), "Natal");

		// Existing rows are loaded by findCalendario starting three months before datIni, so
		// neighbouring days before the range can serve as previous working days.
		final Map<LocalDate, Calendario> calMap = this.calendarioDAO.findCalendario(idEmpresa, datIni.minusMonths(3));

		LocalDate datCalc = null, diaUtilCalc = null;
		final ArrayList<Calendario> itensCal = new ArrayList<>();

		while (datIni.compareTo(datFim) <= 0) {
			int diaUtil = 1;
			if (datIni.getDayOfWeek().equals(DayOfWeek.SATURDAY) || datIni.getDayOfWeek().equals(DayOfWeek.SUNDAY)) {
				diaUtil = 0;
			}

			int feriado = 0;
			if (feriadosFixos.containsKey(datIni)) {
				diaUtil = 0;
				feriado = 1;
			}

			// A day already in the map is reused with its stored flags. A new day is a working day
			// unless it falls on a weekend or a fixed holiday, and a holiday also gets its name.
			Calendario calItem = calMap.get(datIni);
			if (calItem == null) {
				calItem = new Calendario(idEmpresa, datIni);

				calItem.setDiaUtil(diaUtil);
				calItem.setFeriado(feriado);
				
				if (feriado == 1) {
					calItem.setDescricaoFeriado(feriadosFixos.get(datIni));
				}
			}

			// Walks back one day at a time through the loaded rows to the nearest day flagged
			// working and not a holiday. The walk stops at the first date absent from the map, and
			// with no hit the day itself is stored.
			diaUtilCalc = null;
			datCalc = datIni.minusDays(1);
			while (diaUtilCalc == null) {
				final Calendario data = calMap.get(datCalc);
				if (data == null) {
					break;
				}

				if (data.getDiaUtil() != null && data.getDiaUtil().equals(1)
						&& (data.getFeriado() == null || data.getFeriado().equals(0))) {
					diaUtilCalc = data.getId().getData();
				}

				datCalc = datCalc.minusDays(1);
			}

			if (diaUtilCalc != null) {
				calItem.setDiaUtilAnterior(diaUtilCalc);
			} else {
				calItem.setDiaUtilAnterior(datIni);
			}

			// Same walk forwards for the next working day. For example, a Friday whose following
			// Saturday and Sunday rows are non-working and whose Monday row is working gets
			// Monday.
			diaUtilCalc = null;
			datCalc = datIni.plusDays(1);
			while (diaUtilCalc == null) {
				final Calendario data = calMap.get(datCalc);
				if (data == null) {
					break;
				}

				if (data.getDiaUtil() != null && data.getDiaUtil().equals(1)
						&& (data.getFeriado() == null || data.getFeriado().equals(0))) {
					diaUtilCalc = data.getId().getData();
				}

				datCalc = datCalc.plusDays(1);
			}

			if (diaUtilCalc != null) {
				calItem.setProximoDiaUtil(diaUtilCalc);
			} else {
				calItem.setProximoDiaUtil(datIni);
			}
			itensCal.add(calItem);
			datIni = datIni.plusDays(1);
		}

		return itensCal;
	}

	@Override
	public List<Calendario> findCalendarioByIntervalo(final Integer idEmpresa, final LocalDate dataIni, final LocalDate dataFim) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (dataIni == null || dataFim == null) {
			throw new BusinessException("Intervalo de datas não informado.");
		} else if (dataIni.isAfter(dataFim)) {
			throw new BusinessException("Data inicial deve ser anterior à data final.");
		}

		return calendarioDAO.findByIntervalo(idEmpresa, dataIni, dataFim);
	}

	/**
	 * Finds the date numeroDias working days after the reference, which is not counted when
	 * numeroDias > 0. With 0 it returns the reference if it is a working day, or else the first
	 * later one. For example, a Wednesday with 2 and no holidays gives Friday.
	 */
	@Override
	public LocalDate calcularDiarUtil(final Integer idEmpresa, LocalDate dataReferencia, final Integer numeroDias, final String tipoPrazo) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (numeroDias == null || numeroDias < 0) {
			throw new BusinessException("Número de dias não pode ser negativo.");
		}

		if (dataReferencia == null) {
			dataReferencia = LocalDate.now();
		}

		final List<Calendario> calendario = this.findCalendarios(idEmpresa, dataReferencia);
		int calcDiaUtil = 0;

		LocalDate dataDiaUtil = null;
		for (final Calendario dataCal : calendario) {
			// In 'D' mode with a non-Friday reference, weekend and holiday rows count as days too.
			// For example, a Wednesday with 3 reaches Thursday, Friday, then Saturday, and the end
			// adjustment moves Saturday to Monday.
			if (Objects.equals(tipoPrazo, "D") && dataReferencia.getDayOfWeek() != DayOfWeek.FRIDAY
					&& (dataCal.getId().getData().getDayOfWeek() == DayOfWeek.SATURDAY
							|| dataCal.getId().getData().getDayOfWeek() == DayOfWeek.SUNDAY
							|| dataCal.isFeriadoFlag())) {
				calcDiaUtil++;
				dataDiaUtil = dataCal.getId().getData();
			}

			// Days before the reference are skipped. Holidays are not counted outside 'D' mode,
			// and in 'D' mode weekday holidays also stop here after any count above.
			if (dataCal.getId().getData().isBefore(dataReferencia)) {
				continue;
			} else if (
				( numeroDias > 0 && dataCal.getId().getData().equals(dataReferencia))
				 ||
				 (dataCal.isFeriadoFlag() && !Objects.equals(tipoPrazo, "D"))
				   ||
				(Objects.equals(tipoPrazo, "D") && dataCal.isFeriadoFlag()
					&& dataCal.getId().getData().getDayOfWeek() != DayOfWeek.SATURDAY
					&& dataCal.getId().getData().getDayOfWeek() != DayOfWeek.SUNDAY
				)
			){
				continue;
			}

			// In 'D' mode with a Friday reference, weekends count except the one right after it.
			// For example, Friday with 2 skips Saturday and Sunday and gives Tuesday.
			if (Objects.equals(tipoPrazo, "D") && dataReferencia.getDayOfWeek() == DayOfWeek.FRIDAY
					&& isWeekendExceptFirst(dataReferencia, dataCal.getId().getData())) {

				calcDiaUtil++;
				dataDiaUtil = dataCal.getId().getData();
			}

			if (dataCal.isDiaUtilFlag()) {				
				calcDiaUtil++;
				dataDiaUtil = dataCal.getId().getData();
			}

			// Stops once the count reaches numeroDias. The extra check keeps a zero request from
			// stopping before any day is found.
			if ((calcDiaUtil != 0 || numeroDias != 0) && calcDiaUtil >= numeroDias) {
				break;
			}
		}

		if (dataDiaUtil == null) {
			throw new BusinessException("Não foi encontrado dia útil para o intervalo informado.");
		}

		// In 'D' mode a result on a weekend or holiday moves forward day by day. isFeriado loads
		// each day it passes, so those days need calendar rows.
		if (Objects.equals(tipoPrazo, "D")) {
			while (dataDiaUtil.getDayOfWeek() == DayOfWeek.SATURDAY
					|| dataDiaUtil.getDayOfWeek() == DayOfWeek.SUNDAY || isFeriado(idEmpresa, dataDiaUtil)) {
				dataDiaUtil = dataDiaUtil.plusDays(1);
			}
		}

		return dataDiaUtil;
	}

	/**
	 * Tells whether a day is on a weekend other than the first one strictly after dataRef. For a
	 * Friday reference, the next day and the day after are excluded; for a Saturday reference,
	 * next(SATURDAY) is a week later, so the reference's own weekend still counts.
	 */
	private boolean isWeekendExceptFirst(LocalDate dataRef, LocalDate dataCal) {
		final DayOfWeek dia = dataCal.getDayOfWeek();
		final boolean fimDeSemana = dia == DayOfWeek.SATURDAY || dia == DayOfWeek.SUNDAY;

		final LocalDate primeiroSabado = dataRef.with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
		final LocalDate primeiroDomingo = dataRef.with(TemporalAdjusters.next(DayOfWeek.SUNDAY));

		final boolean primeiroFimDeSemana = dataCal.equals(primeiroSabado) || dataCal.equals(primeiroDomingo);

		return fimDeSemana && !primeiroFimDeSemana;
	}

	private boolean isFeriado(Integer idEmpresa, LocalDate data) {
		// Expects a calendar row for the date; its holiday flag gives the answer.
		final Calendario cal = calendarioDAO.getById(idEmpresa, data);
		return cal.isFeriadoFlag();
	}

	@Override
	public LocalDate calcularDiaUtilAnterior(final Integer idEmpresa, LocalDate dataReferencia, final Integer numeroDias) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (numeroDias == null || numeroDias < 0) {
			throw new BusinessException("Número de dias não pode ser negativo.");
		}

		if (dataReferencia == null) {
			dataReferencia = LocalDate.now();
		}

		// Rows are loaded in descending order from a month before the reference, so a request that
		// needs more working days than the loaded rows hold ends in the not-found error.
		final List<Calendario> calendario = this.findCalendariosDescending(idEmpresa, dataReferencia.minusMonths(1));
		int calcDiaUtil = 0;

		LocalDate dataDiaUtil = null;
		for (final Calendario dataCal : calendario) {
			// Skips days after the reference, the reference itself when numeroDias > 0, and any
			// holiday, then counts working days backwards. For example, a Monday with 1 gives the
			// previous Friday when that Friday is a working day.
			if (dataCal.getId().getData().isAfter(dataReferencia)) {
				continue;
			} else if (numeroDias > 0 && dataCal.getId().getData().equals(dataReferencia)) {
				continue;
			} else if (dataCal.isFeriadoFlag()) {
				continue;
			}

			if (dataCal.isDiaUtilFlag()) {
				calcDiaUtil++;
				dataDiaUtil = dataCal.getId().getData();
			}

			// With 0, the loop stops at the first row not skipped. A non-working reference
			// therefore ends with no date and throws.
			if (calcDiaUtil >= numeroDias) {
				break;
			}
		}

		if (dataDiaUtil == null) {
			throw new BusinessException("Não foi encontrado dia útil para o intervalo informado.");
		}

		return dataDiaUtil;
	}

	@Override
	public Integer calcularDiasUteis(final Integer idEmpresa, final LocalDate dataInicial, final LocalDate dataFinal) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi informado.");
		}

		LocalDate dataRef = dataInicial;
		if (dataRef == null) {
			dataRef = LocalDate.now();
		}

		if (dataFinal == null) {
			throw new BusinessException("Data final não informada.");
		} else if (dataFinal.isBefore(dataRef)) {
			throw new BusinessException("Data final é anterior à data inicial.");
		}

		int diasUteis = 0;
		final List<Calendario> calendario = this.findCalendarios(idEmpresa, dataRef);
		// Counts working-flag rows from the start date to the end date, both included. For
		// example, Monday to Friday of a week with no holidays gives 5.
		for (final Calendario dataCal : calendario) {
			if (dataCal.getId().getData().isBefore(dataRef)) {
				continue;
			} else if (dataCal.getId().getData().isAfter(dataFinal)) {
				break;
			}

			if (dataCal.isDiaUtilFlag()) {
				diasUteis++;
			}
		}

		return diasUteis;
	}

	@Override
	public LocalDate calcularProximoDiaUtil(final Integer idEmpresa, final LocalDate dataReferencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi informado.");
		}

		LocalDate dataRef = dataReferencia;
		if (dataRef == null) {
			dataRef = LocalDate.now();
		}

		final List<Calendario> calendario = this.findCalendarios(idEmpresa, dataRef);
		for (final Calendario dataCal : calendario) {
			if (dataCal.getId().getData().isBefore(dataRef)) {
				continue;
			}

			// The reference itself is included, so a working reference returns itself. If no
			// working day is among the loaded rows, the method returns null.
			if (dataCal.isDiaUtilFlag()) {
				return dataCal.getId().getData();
			}
		}

		return null;
	}

	@Override
	@Transactional
	public void saveCalendario(final Calendario calendario) throws BusinessException {
		final Integer idEmpresa = calendario.getId().getIdEmpresa();

		// The recalculated range runs from seven days before the edited date up to the edited date
		// itself.
		final LocalDate datIni = calendario.getId().getData().minusDays(7);
		final LocalDate datFim = datIni.plusDays(7);

		// The edited day is saved before the range is rebuilt, so the rebuild can read its new
		// flags when filling neighbouring links.
		this.calendarioDAO.save(calendario);

		// Existing rows in the range are reused with their stored flags, so only the previous and
		// next working-day links are refreshed.
		final List<Calendario> calendarios = this.atualizarDiasUteis(idEmpresa, datIni, datFim);
		this.calendarioDAO.saveAll(calendarios);
	}

	@Override
	public BatchStatus getLastStatusById(final Long jobId) {
		return batchStatusDAO.getLastStatus(jobId);
	}

	@Override
	@Transactional
	public void addBatchStatus(final Long jobId, final String message) throws BusinessException {
		BatchStatus batchInfo = new BatchStatus();
		// jobId is narrowed with intValue, so a value outside the int range wraps; for example,
		// 2147483648 becomes -2147483648.
		batchInfo.getId().setJobId(jobId.intValue());
		batchInfo.setDatHorStatus(LocalDateTime.now());
		batchInfo.setMensagem(message);

		this.batchStatusDAO.saveStatus(batchInfo);
		// Flushes so the status row is written before the method returns.
		this.batchStatusDAO.flush();
	}

	@Override
	public List<Email> findEmailsPendentes(final Integer idEmpresa, final Long minutos) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.emailDAO.findEmailsPendentes(idEmpresa, minutos);
	}

	@Override
	public Long getCountEmailsErro(final Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.emailDAO.getTotalEmailsErro(idEmpresa);
	}

	public List<UsuarioSessao> getOpenSessions(final String usuario) throws BusinessException {
		final Usuario user = this.usuarioDAO.getByLogin(usuario);

		if (user == null) {
			throw new BusinessException("Usuário informado não foi encontrado.");
		}

		// The login must exist. The DAO receives the user id together with a true flag.
		return this.usuarioSessaoDAO.findSessoesByUsuario(user.getId(), true);
	}

	@Override
	@Transactional
	public Integer registrarSequencia(final Integer idEmpresa, final String entidade, final String schemaName, final String seqField) {
		// The next value is the larger of the DAO's computed next sequence and the stored counter,
		// plus one. For example, DAO 10 with counter 12 gives 13, counter 8 gives 11, and no
		// counter gives 11.
		final Long nextSeq = this.coreDAO.getNextSequence(entidade, schemaName, seqField, idEmpresa);
		// With a schema, the counter key is 'schema.entity'; otherwise it is the plain entity
		// name.
		final String entidadeSchemaName = schemaName != null ? schemaName + "." + entidade : entidade;

		Long seqAtual = this.coreDAO.getSeqTable(idEmpresa, entidadeSchemaName);

		if (seqAtual == null || seqAtual < nextSeq) {
			seqAtual = nextSeq;
		}

		seqAtual++;

		final Integer rowsUpdated = this.coreDAO.updateSeqTable(idEmpresa, entidadeSchemaName, seqAtual.intValue());

		// Null comes back when no counter row was updated, for example when none exists for this
		// key.
		if (rowsUpdated > 0) {
			return seqAtual.intValue();
		} else {
			return null;
		}
	}

	@Override
	public List<Email> findEmailsErro(final Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		final List<Email> emails = this.emailDAO.findEmailsErro(idEmpresa);
		LOG.debug("emails.erro(): {}", emails.size());

		return emails;
	}

	@Override
	@Transactional
	public EmailDestinatario saveDestinatarioEmail(final Integer idEmpresa, final Integer idEmail, final Integer idUsuario, final String tipo)
			throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idEmail == null) {
			throw new BusinessException("Identificador do e-mail não informado.");
		}

		final EmailDestinatario dest = new EmailDestinatario();

		dest.getId().setIdEmpresa(idEmpresa);
		dest.getId().setIdEmail(idEmail);
		dest.getId().setIdUsuarioDestino(idUsuario);
		dest.setTipo(tipo);

		return this.emailDAO.saveDestinatario(dest);
	}

	@Override
	@Transactional
	public Boolean deleteDestinatarioEmail(final Integer idEmpresa, final Integer idEmail, final Integer idUsuario) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idEmail == null) {
			throw new BusinessException("Identificador do e-mail não informado.");
		}

		// The single user is wrapped in a list for the batch delete. Reports true when at least
		// one row was removed.
		final int rowsDel = this.emailDAO.deleteDestinatarios(idEmpresa, idEmail, List.of(idUsuario));

		return rowsDel > 0;
	}

	@Override
	public List<ParametroDesempenho> findParametrosDesempenho(final Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.parametroDesempenhoDAO.findAllByEmpresa(idEmpresa);
	}

	@Override
	public ParametroDesempenho getParametroDesempenhoById(final Integer idParametro) {
		if (idParametro == null) {
			throw new BusinessException("Identificador do parâmetro não informado.");
		}

		return this.parametroDesempenhoDAO.getById(idParametro);
	}

	@Override
	public List<ParametroDesempenhoItem> findItensParametrosDesempenho(final Integer idParametro) {
		if (idParametro == null) {
			throw new BusinessException("Identificador do parâmetro não informado.");
		}

		return this.parametroDesempenhoItemDAO.findAllByParametro(idParametro);
	}

	@Override
	public List<ParametroDesempenhoItem> findParametrosDesempenhoByItensContrato(final Integer idEmpresa,
			final List<Integer> estruturasId) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return this.parametroDesempenhoItemDAO.findParametrosItensByItensContrato(idEmpresa, estruturasId);
	}

	@Override
	@Transactional
	public List<UsuarioArea> saveUsuariosArea(final List<UsuarioArea> usuariosArea, final Integer idUsuario) throws BusinessException {
		// Only rows without a creation time get one, along with the inserting user, so existing
		// rows keep their original audit fields.
		for (final UsuarioArea usuario:usuariosArea) {
			if (usuario.getDatHorCadastro() == null) {
				usuario.setDatHorCadastro(LocalDateTime.now());
				usuario.setIdUsuarioIns(idUsuario);
			}
		}

		return this.usuarioAreaDAO.saveAll(usuariosArea);
	}

	@Override
	@Transactional
	public Boolean deleteUsuarioArea(final Integer idUsuario, final Integer idArea) throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("ID do usuário não foi informado.");
		} else if (idArea == null) {
			throw new BusinessException("ID da área não foi informada.");
		}

		final UsuarioArea usuarioArea = this.usuarioAreaDAO.getById(idUsuario, idArea);
		this.usuarioAreaDAO.delete(usuarioArea);

		return true;
	}

	@Override
	@Transactional
	public UsuarioSessao getUsuarioSessaoByToken(final String token) {
		// Returns null when no session has this API token.
		return this.usuarioSessaoRepository.findBySessionApi(token).orElse(null);
	}
	
	public Object parseRawValue(final TipoRefCode refCode, final String rawValue) {
		// Parsing of the raw text, including any null input, is done by the TipoRefCode itself.
		return refCode.parse(rawValue);
	}
}
