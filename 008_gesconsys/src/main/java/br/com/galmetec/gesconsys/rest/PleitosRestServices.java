/*
 * Serves the pleito REST API under /api/pleitos: searching and loading pleitos for the mobile
 * view, creating them, uploading their attachments and deleting them, plus create, read and delete
 * endpoints for lookup tables such as types, priorities, agency levels, statuses, work groups,
 * value ranges, success chances, tariff revisions and cash-flow types. Most handlers take the
 * company sigla from the path, resolve the caller from the request's JWT, turn the sigla into an
 * Empresa through CoreService and delegate to PleitoService, CadastroService, SegurancaService or
 * GedService. Before returning entities, many handlers null audit fields or back references in
 * place so those values reach the JSON as null. A BusinessException from the services is logged
 * and rethrown as a 400 whose reason is its message, and many read handlers also turn any other
 * exception into a 400.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoMobileVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Spring registers this class as a REST controller whose routes all extend /api/pleitos. The
 * helpers getUsuarioByJWT and getIpExterno called throughout are inherited from BaseRestService.
 * Here a null from getUsuarioByJWT is the only token check the handlers make. Several write
 * handlers then reload the user by login through SegurancaService, so the user id handed to the
 * services comes from the stored user record.
 */
@RestController
@Tag(description = "REST Services para pleitos", name = "pleitos")
@RequestMapping(value = "/api/pleitos")
public class PleitosRestServices extends BaseRestService {

	/**
	 * Shared static logger; the handlers log each caught exception with its stack trace before
	 * rethrowing it as an HTTP status, so the log keeps the detail that the short response reason
	 * drops.
	 */
	private static Logger logger = LoggerFactory.getLogger(PleitosRestServices.class);

	/**
	 * Collaborators injected by Spring. In this controller CoreService resolves company siglas and
	 * reference values, SegurancaService maps logins to users and checks module permissions,
	 * GedService stores uploaded files, CadastroService handles tariff revisions and PleitoService
	 * serves the remaining calls.
	 */
	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreService coreService;

	@Autowired
	private GedService gedService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private JsonMapper jsonMapper;

	/**
	 * Lists summary rows for one company's pleitos, filtered by the optional query parameters, and
	 * maps each row to a PleitoMobileVO with a formatted latest-history line and money values
	 * rounded to two decimal places. Each single-valued filter is wrapped in a one-element list
	 * because findResumoPleitos takes lists, and an absent parameter is passed as null rather than
	 * as an empty list. Any failure, including a null Empresa for the sigla making emp.getId()
	 * throw, comes back as 400.
	 */
	@GetMapping(value = "/{empresa}")
	@Operation(summary = "Localiza pleitos de acordo com os filtros")
	@ResponseBody
	public ResponseEntity<List<PleitoMobileVO>> findPleitos(
			final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@RequestParam(name = "search", required = false) final String search,
			@RequestParam(name = "dataInicial", required = false) final LocalDate dataInicial,
			@RequestParam(name = "dataFinal", required = false) final LocalDate dataFinal,
			@RequestParam(name = "tipoPleito", required = false) final Integer tipoPleito,
			@RequestParam(name = "tipoCaracteristica", required = false) final String tipoCaracteristica,
			@RequestParam(name = "prioridade", required = false) final Integer prioridade,
			@RequestParam(name = "nivelAgencia", required = false) final Integer nivelAgencia,
			@RequestParam(name = "nroPleito", required = false) final Integer nroPleito,
			@RequestParam(name = "status", required = false) final String status)
	{
		// The token has to resolve to a user; when it does not, the request ends with 401 before
		// any company or pleito lookup runs.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API search (empresa={},search={})...", empresa, search);

		// Renders the history date as two-digit day, month and year joined by slashes. The
		// Brazilian Portuguese locale is set, but with only numeric fields in the pattern it does
		// not change the output.
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yy", new Locale("pt", "BR"));

		try {
			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			List<Integer> empresasInt = new ArrayList<>();
			// The service filters by a list of company ids; this endpoint puts only the company
			// from the path in it, so results never span companies.
			empresasInt.add(emp.getId());

			List<PleitoMobileVO> pleitos = new ArrayList<>();
			List<Integer> tiposPleito = null;
			if (tipoPleito != null) {
				tiposPleito = new ArrayList<>();
				tiposPleito.add(tipoPleito);
			}

			List<Character> tiposCaracteristica = null;
			if (tipoCaracteristica != null) {
				tiposCaracteristica = new ArrayList<>();
				// Only the first character of tipoCaracteristica is used, so a value "AB" filters
				// by 'A'. An empty string makes charAt throw StringIndexOutOfBoundsException,
				// which the catch-all at the end of the method answers with 400.
				tiposCaracteristica.add(tipoCaracteristica.charAt(0));
			}

			List<Integer> prioridades = null;
			if (prioridade != null) {
				prioridades = new ArrayList<>();
				prioridades.add(prioridade);
			}

			List<Integer> niveisAgencia = null;
			if (nivelAgencia != null) {
				niveisAgencia = new ArrayList<>();
				niveisAgencia.add(nivelAgencia);
			}

			// The company's PLEITO_TIPO_VISAO reference value selects the basic view only when it
			// is exactly "B"; null, a lowercase "b" or any other text gives false. The cast
			// assumes the reference value is a String, and a value of another type makes it throw,
			// ending in the catch-all.
			final String visaoTxt = (String) this.coreService.getRefValueByName(emp.getId(),
					TipoRefCode.PLEITO_TIPO_VISAO);
			final boolean visaoBasica = visaoTxt != null && visaoTxt.equals("B");

			// The LocalDate filters are converted to java.sql.Date because that is the type
			// findResumoPleitos takes, with null kept as null. The literal nulls fill positional
			// filters this endpoint does not expose, so any change to the service signature has to
			// keep these arguments in the same order.
			final List<PleitoResumoVO> pleitosDB = this.pleitoService.findResumoPleitos(empresasInt,
					search, dataInicial == null ? null : java.sql.Date.valueOf(dataInicial), dataFinal == null ? null : java.sql.Date.valueOf(dataFinal),
					status, tiposPleito, niveisAgencia, prioridades, tiposCaracteristica,
					null, null, null, nroPleito, null, visaoBasica, null);

			// Each summary row becomes a new VO; the identifying, status and impact fields are
			// copied as they are, while history and money fields are derived in the steps below.
			for (final PleitoResumoVO pleito : pleitosDB) {
				PleitoMobileVO pleitoVO = new PleitoMobileVO();

				pleitoVO.setIdEmpresa(pleito.getIdEmpresa());
				pleitoVO.setIdPleito(pleito.getIdPleito());
				pleitoVO.setDescricao(pleito.getDescricao());
				pleitoVO.setSigla(pleito.getSigla());
				pleitoVO.setStatusPleito(pleito.getStatusPleito());
				pleitoVO.setTipoPleito(pleito.getTipoPleito());
				pleitoVO.setTipoFinalidade(pleito.getTipoFinalidade());
				pleitoVO.setPrioridade(pleito.getPrioridade());
				pleitoVO.setStatusExecucao(pleito.getStatusExecucaoDesc());
				pleitoVO.setPerImpactoTarifa(pleito.getPerImpactoTarifa());

				final LocalDate dataUltHist = pleito.getDataUltimoHistorico();
				final String ultimoHist = pleito.getUltimoHistorico();

				// The history line is built only when both the date and the text are present,
				// giving the formatted date, " - " and the text; when either is null the VO's
				// historico is left unset.
				if (dataUltHist != null && ultimoHist != null)
					pleitoVO.setHistorico(String.format("%s - %s", sdfData.format(dataUltHist), ultimoHist));

				// A null base value is reported as 0.00. HALF_EVEN rounds a tie toward the even
				// neighbour, so 1500.455 becomes 1500.46 and 1500.445 becomes 1500.44; other
				// values round to the nearest cent, so 1500.456 becomes 1500.46.
				pleitoVO.setValorPleitoAtual(pleito.getValPleitoBaseAtual() == null ? BigDecimal.ZERO
						: pleito.getValPleitoBaseAtual().setScale(2, RoundingMode.HALF_EVEN));

				BigDecimal pleitoAprovado = pleito.getValAprovadoBaseAtual();
				if (pleitoAprovado == null)
					pleitoAprovado = BigDecimal.ZERO;

				pleitoVO.setValorAprovadoAtual(pleitoAprovado.setScale(2, RoundingMode.HALF_EVEN));

				// The pending value starts as the base value, or zero when the base is null. It
				// becomes base minus approved only when both are present. Worked cases: base
				// 1500.456 and approved 1000 give 500.456, stored as 500.46; base 1500.456 with no
				// approved value leaves the whole 1500.46 pending; a null base gives 0.00 even
				// when an approved value exists.
				BigDecimal pleitoPendente = pleito.getValPleitoBaseAtual();
				if (pleitoPendente == null)
					pleitoPendente = BigDecimal.ZERO;

				if (pleito.getValPleitoBaseAtual() != null && pleito.getValAprovadoBaseAtual() != null) {
					pleitoPendente = pleito.getValPleitoBaseAtual().subtract(pleito.getValAprovadoBaseAtual());
				}

				pleitoVO.setValorPleitoPendente(pleitoPendente.setScale(2, RoundingMode.HALF_EVEN));

				pleitos.add(pleitoVO);
			}

			return new ResponseEntity<>(pleitos, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findEmpresasUsuario", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findEmpresasUsuario", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Loads one pleito of the path's company and assembles its mobile VO from the entity, its
	 * summary row, approved values, roads, agency level, characteristics, histories, attachments
	 * and budgeted revisions. Child entities have parent references cleared or their user reduced
	 * to its public form before they are attached, so those values reach the JSON as null or
	 * reduced. A pleito that is not found, like any other failure, answers 400.
	 */
	@GetMapping(value = "/{empresa}/{idPleito}")
	@Operation(summary = "Carrega o pleito de acordo com o critério (Empresa e ID Pleito)")
	@ResponseBody
	public ResponseEntity<PleitoMobileVO> getPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPleito") final Integer idPleito)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API getPleito...");

		try {
			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			// findResumoPleitos takes a list of company ids, so the single company from the path
			// is wrapped in a one-element list.
			List<Integer> emps = new ArrayList<>();
			emps.add(emp.getId());

			final Pleito pleito = this.pleitoService.getPleitoById(idPleito, emp.getId());
			if (pleito != null) {

				// Same view rule as in findPleitos: the basic view is used only when the company's
				// PLEITO_TIPO_VISAO reference value is exactly "B".
				final String visaoTxt = (String) this.coreService.getRefValueByName(emp.getId(),
						TipoRefCode.PLEITO_TIPO_VISAO);
				final boolean visaoBasica = visaoTxt != null && visaoTxt.equals("B");

				// The summary row is found by searching with the pleito's own description, and the
				// loop below keeps only the row whose idPleito equals this pleito's, since the
				// search result can hold other pleitos too. When no row matches, the empty
				// PleitoResumoVO created next is what fromPleito receives, so its summary-derived
				// fields come from a blank object.
				final List<PleitoResumoVO> resumos = this.pleitoService.findResumoPleitos(emps,
						pleito.getDescricao(), null, null, null, null, null, null, null, null, null, true, null, null,
						visaoBasica, null);
				PleitoResumoVO pleitoResumo = new PleitoResumoVO();

				for (PleitoResumoVO rsm : resumos) {
					if (rsm.getIdPleito().equals(pleito.getId().getIdPleito())) {
						pleitoResumo = rsm;
						break;
					}
				}

				// Each approved value has its pleito reference cleared before it is copied into
				// the list handed to fromPleito, so the values travel without their parent. The
				// clearing changes the objects returned by the service, not copies of them.
				final List<PleitoValorAprovado> valoresAprovadosCache = this.pleitoService.findValoresAprovados(idPleito,
						emp.getId());
				List<PleitoValorAprovado> valoresAprovados = new ArrayList<>();
				for (PleitoValorAprovado val : valoresAprovadosCache) {
					val.setPleito(null);
					valoresAprovados.add(val);
				}

				PleitoMobileVO pleitoMobile = PleitoMobileVO.fromPleito(pleito, pleitoResumo, emp, valoresAprovados);

				// Road descriptions are joined with " / ", so roads A, B and C give "A / B / C".
				// An empty list sets an empty string, while a null list leaves the VO's rodovia as
				// fromPleito left it. A road entry whose getRodovia() is null makes the loop
				// throw, ending in the catch-all.
				List<PleitoRodovia> rodovias = this.pleitoService.findRodovias(pleito.getId().getIdEmpresa(),
						pleito.getId().getIdPleito());

				StringBuilder rodoviaTxt = new StringBuilder();
				if (rodovias != null) {
					for (PleitoRodovia rdv : rodovias) {
						if (rodoviaTxt.length() > 0)
							rodoviaTxt.append(" / ");

						rodoviaTxt.append(rdv.getRodovia().getDescricao());
					}

					pleitoMobile.setRodovia(rodoviaTxt.toString());
				}

				// The agency level is looked up only when the pleito references one; its
				// description becomes the VO's nivelAgencia text, and an id with no record leaves
				// that text unset.
				if (pleito.getIdNivelAgencia() != null) {
					NivelAgencia nivelAgencia = this.pleitoService.getNivelAgenciaById(pleito.getIdNivelAgencia(),
							pleito.getId().getIdEmpresa());

					if (nivelAgencia != null)
						pleitoMobile.setNivelAgencia(nivelAgencia.getDescricao());
				}

				// The four child lists are read with the pleito id and company from the path,
				// passing null for the remaining filters; each list is processed below only when
				// the service returns it non-null.
				final List<CaracteristicaPleito> caracteristicas = this.pleitoService.findCaracteristicasPleito(
						idPleito, emp.getId(), null, null);
				final List<HistoricoPleito> historicos = this.pleitoService.findHistoricosPleito(idPleito, emp.getId(),
						null);
				final List<PleitoArquivo> anexos = this.pleitoService.findArquivosByPleito(idPleito, emp.getId(), null);
				final List<RevisaoPleito> revisoesOrcadas = this.pleitoService.findRevisoesPleito(idPleito, emp.getId(),
						null, null);

				// Each history's responsible user is replaced by its toPublico form, and its
				// empresa and pleito references are cleared, before the list is set on the VO.
				if (historicos != null) {
					for (HistoricoPleito hist : historicos) {
						if (hist.getResponsavel() != null)
							hist.setResponsavel(hist.getResponsavel().toPublico());

						hist.setEmpresa(null);
						hist.setPleito(null);
					}
					pleitoMobile.setHistoricos(historicos);
				}

				// Characteristics lose their pleito reference before being set on the VO, matching
				// the treatment of the approved values above.
				if (caracteristicas != null) {
					for (CaracteristicaPleito carc : caracteristicas)
						carc.setPleito(null);

					pleitoMobile.setCaracteristicas(caracteristicas);
				}

				// The VO's attachment list is created when absent and receives one KeyValue of
				// uuid and name for each file whose GED Anexo has a uuid. Files without one are
				// left out of the list, though their user, empresa and pleito references are
				// cleared like the rest.
				if (anexos != null) {
					if (pleitoMobile.getAnexos() == null)
						pleitoMobile.setAnexos(new ArrayList<>());

					for (PleitoArquivo arq : anexos) {
						arq.setUsuario(null);
						arq.setEmpresa(null);
						arq.setPleito(null);

						if (arq.getAnexo() != null && arq.getAnexo().getUuid() != null)
							pleitoMobile.getAnexos().add(new KeyValue(arq.getAnexo().getUuid(), arq.getAnexo().getNome()));
					}
				}

				// Each budgeted revision loses its RevisaoTarifaria reference and is appended to
				// the VO's revision list, which is created first if fromPleito left it null.
				if (revisoesOrcadas != null) {
					if (pleitoMobile.getRevisoes() == null)
						pleitoMobile.setRevisoes(new ArrayList<>());

					for (RevisaoPleito rev : revisoesOrcadas) {
						rev.setRevisaoTarifaria(null);

						pleitoMobile.getRevisoes().add(rev);
					}
				}

				return new ResponseEntity<PleitoMobileVO>(pleitoMobile, HttpStatus.OK);
			}
			else
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Pleito não foi encontrado.");
		}
		catch (BusinessException bizExc) {
			// Only the business failure is logged under its own label here; the status for the
			// client is the same 400 as for other errors.
			logger.error("BizExc.getPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.getPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Creates a pleito for the path's company together with the optional histories,
	 * characteristics, approved values and bridge data, saving them through savePleito under the
	 * stored user's id and the client address from getIpExterno. Only BusinessException is mapped
	 * to 400 here; any other exception leaves the method unchanged for Spring's default handling.
	 */
	@PostMapping(value = "/{empresa}")
	@Operation(summary = "Cria um novo pleito de acordo com os dados base e upload dos anexos")
	@ResponseBody
	public ResponseEntity<Pleito> createPleito(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final Pleito pleito,
			@RequestParam(name = "tipoCaracteristica", required = false) final String tipoCaracteristica,
			@RequestParam(name = "historicos", required = false) final List<HistoricoPleito> historicos,
			@RequestParam(name = "caracteristicas", required = false) final List<CaracteristicaPleito> caracteristicas,
			@RequestParam(name = "valoresAprovados", required = false) final List<PleitoValorAprovado> valoresAprovados,
			@RequestParam(name = "pleitoBridge", required = false) final PleitoBridge pleitoBridge,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		// The token user is reloaded by login so the id recorded by savePleito is that of the
		// stored user record; a login with no stored user answers 401.
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			// The "Empresa não encontrada" status is thrown inside a try that catches only
			// BusinessException, so it reaches the client as the 400 it was thrown with.
			Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// The company id resolved from the sigla overwrites whatever idEmpresa the body
			// carries, so the pleito is always saved under the company named in the path. The body
			// must include an id object, because its setter is called on it directly.
			pleito.getId().setIdEmpresa(empresaDB.getId());

			final FichaPleito ficha = new FichaPleito(pleito);
			ficha.setPleito(pleito);

			// The null argument fills a savePleito parameter that this endpoint does not supply.
			// The response body is the pleito held by the returned FichaPleito, not the request
			// body object.
			final FichaPleito saved = this.pleitoService.savePleito(pleito, historicos, caracteristicas, valoresAprovados,
					pleitoBridge, null, usr.getId(), getIpExterno(request));

			return new ResponseEntity<>(saved.getPleito(), HttpStatus.OK);

		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.createPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Accepts a multipart form whose "anexos" field holds a JSON array of PleitoArquivo entries
	 * and whose file parts carry the uploads. Each upload that matches an entry is stored in GED
	 * and recorded as a pleito file. The response, with status 201, is the parsed list itself,
	 * whose entries internalSaveAnexo updates in place with the company id and the GED anexo.
	 * Unparseable JSON and BusinessException both answer 400.
	 */
	@PostMapping(path = "/{empresa}/anexosPleito", consumes = "multipart/form-data")
	@Operation(summary = "Salva os anexos do pleito")
	public ResponseEntity<List<PleitoArquivo>> saveAnexosPleito(@PathVariable(name = "empresa") final String empresa,
																final HttpServletRequest request)
			throws BusinessException {

		// The caller must be known from the token; its login, not a stored user id, is what
		// internalSaveAnexo receives and resolves again.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");
		try {
			//Conversão manual do campo "anexos" do formulário multipart.
			Map<String, String[]> formData = request.getParameterMap();
			JsonMapper jsonMapper = JsonMapper.builder().build();

			// Only the first value of the "anexos" field is read. The anonymous TypeReference
			// keeps the generic element type, so Jackson builds PleitoArquivo objects instead of
			// plain maps; malformed JSON raises JacksonException, handled in the last catch.
			final List<PleitoArquivo> anexos = jsonMapper.readValue(formData.get("anexos")[0], new TypeReference<List<PleitoArquivo>>() {});

			// The company is resolved after the JSON is parsed, so a malformed field is reported
			// before an unknown sigla.
			Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			logger.debug("saveAnexosPleito.count ({}))", anexos);

			if(anexos != null){
				// Each entry is checked against every uploaded file in the request. The pleito id
				// comes from the entry's own id, while the company comes from the path; entries
				// are processed in list order, which matters for the unnamed-entry rule in
				// internalSaveAnexo.
				for(final PleitoArquivo anexo : anexos){
					this.internalSaveAnexo(empresaDB.getId(), anexo.getId().getIdPleito(), anexo, anexos, usuario.getLogin(), request);
				}
			}
			return new ResponseEntity<List<PleitoArquivo>>(anexos, HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc.saveAnexosPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (JacksonException jspExc){
			logger.error("JsmExc.saveAnexosPleito", jspExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, jspExc.getMessage());
		}
	}

	/**
	 * Scans the uploaded files and, for each one that belongs to the given entry, stores it in GED
	 * under the PLEITOS module, links the GED record to the entry and saves the entry through
	 * saveArquivo. The whole list of entries is passed in so an entry without a name can skip
	 * files that other entries claim. The return is the last saved entry, or the entry itself when
	 * nothing matched or no files were sent.
	 */
	private PleitoArquivo internalSaveAnexo(final Integer idEmpresa, final Integer idPleito,
			final PleitoArquivo anexo, final List<PleitoArquivo> anexos, final String usuario,  final HttpServletRequest request)
	{
		// The cast requires the request to be Spring's standard multipart wrapper; a request of
		// any other type makes it throw ClassCastException.
		final StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
		// getFileMap holds one file per form field name, so here it only supplies the field names
		// and tells whether any file was sent; getFiles below returns every file sent under each
		// name.
		final Map<String, MultipartFile> filesMap = multipartReq.getFileMap();

		PleitoArquivo anexoDB = anexo;
		if (filesMap != null && !filesMap.isEmpty()) {
			// The uploader is resolved from the login once per call, and its id is recorded both
			// in the GED record and by saveArquivo.
			final PublicUser user = this.segurancaService.getUsuarioByLogin(usuario);

			for (final String uploadFile : filesMap.keySet()) {
				final List<MultipartFile> filesReq = multipartReq.getFiles(uploadFile);
				for (final MultipartFile fileReq : filesReq) {

					// Trace: entries A naming "x.pdf" and B with no anexo, files "x.pdf" and
					// "y.pdf". For A only "x.pdf" matches. For B, "x.pdf" is skipped because A
					// names it, and "y.pdf" is taken; after that B holds a GED anexo, so any
					// further file matches B only by that record's name.
					final String fileName = fileReq.getOriginalFilename();

					logger.debug("Upload original.fileName={}", fileName);

					// an entry without a file name takes a file that no entry names or has taken
					if (anexo.getAnexo() == null ? anexos.stream().noneMatch(a -> a.getAnexo() != null && fileName.equals(a.getAnexo().getNome()))
							: fileName.equals(anexo.getAnexo().getNome())) {
						// Each match creates a new GED record, so an entry that matches two files
						// produces two GED records and two saveArquivo calls, and the second
						// overwrites the entry's idAnexo and anexo.
						final Anexo anexoGed = this.gedService.createAnexo(idEmpresa, TipoModulo.PLEITOS.getSigla(), "Pleitos", fileName,
								"Anexos", null, fileReq, user.getId(), LocalDateTime.now());
						// The entry is updated in place before saving, so the list returned to the
						// client by saveAnexosPleito shows the company id and GED link set here.
						anexo.getId().setIdEmpresa(idEmpresa);
						anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
						anexo.setAnexo(anexoGed);

						anexoDB = this.pleitoService.saveArquivo(anexo, user.getId(), getIpExterno(request));


					}
				}
			}
		}
		return anexoDB;
	}


	/**
	 * Lists pleito types matching the optional search parameter. findTiposPleitos takes no company
	 * id, so the path's company appears only in the log. Audit fields are cleared on the returned
	 * objects, so they are sent as null.
	 */
	@GetMapping(value = "/{empresa}/tipos")
	@Operation(summary = "Retorna os tipos de pleitos")
	@ResponseBody
	public ResponseEntity<List<TipoPleito>> findTiposPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("API findTiposPleito(emp={})...", empresa);

		try {
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			// The fixed true argument is a findTiposPleitos flag that clients cannot change from
			// this endpoint.
			final List<TipoPleito> tipos = this.pleitoService.findTiposPleitos(search, true);

			// Clearing the audit fields changes the service's objects in place; the empty and null
			// checks just skip the loop, and a null list is still returned with 200.
			if (tipos != null && !tipos.isEmpty()) {
				for (final TipoPleito tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(tipos, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findTiposPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}


	/**
	 * Returns the type exactly as getTipoPleitoById gives it with status 200; a null result
	 * becomes a 200 with an empty body. The company segment appears only in the log line.
	 */
	@GetMapping(value = "/{empresa}/{idTipoPleito}/tipoPleito")
	@Operation(summary = "Busca o tipo do pleito conforme seu identificador.")
	public ResponseEntity<TipoPleito> getTipoPleitoById(@PathVariable(name = "empresa") final String empresa,
	@PathVariable(name = "idTipoPleito") final Integer idTipoPleito,
	final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		try {
			logger.debug("getTipoPleitoById({}, {})", empresa, idTipoPleito);
			return ResponseEntity.ok().body(this.pleitoService.getTipoPleitoById(idTipoPleito));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getStatusAgenciaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the type from the body under the stored user's id and answers 201 with the object the
	 * service returns. The company segment is only logged; this endpoint passes no company to the
	 * service.
	 */
	@PostMapping(value = "/{empresa}/tipos")
	@Operation(summary = "Salva os tipos de pleito a partir de seu payload")
	public ResponseEntity<TipoPleito> saveTiposPleito(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final TipoPleito pleito,
			final HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		// As in the other save handlers, the token user is reloaded by login and a login with no
		// stored user answers 401 before anything is saved.
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveTiposPleito({}, {})", empresa, pleito);
			return new ResponseEntity<>(this.pleitoService.saveTipoPleito(pleito, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveTiposPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes by type id alone and answers 200 with true once deleteTipoPleito returns without a
	 * BusinessException; the company segment is only logged.
	 */
	@DeleteMapping(value = "/{empresa}/{idTipoPleito}/tipos")
	@Operation(summary = "Exclui o tipo de pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteTipoPleito(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipoPleito") final Integer idTipoPleito,
			final HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteTipoPleito({}, {})", empresa, idTipoPleito);
			this.pleitoService.deleteTipoPleito(idTipoPleito);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Lists the company's agency levels matching the optional search and clears their audit fields
	 * in place. An unknown sigla raises a BusinessException, so it takes the same 400 path as
	 * service errors.
	 */
	@GetMapping(value = "/{empresa}/nivelAgencia")
	@Operation(summary = "Localiza níveis de agência de acordo com a empresa")
	@ResponseBody
	public ResponseEntity<List<NivelAgencia>> findNiveisAgencia(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findNiveisAgencia(emp={})...", empresa);

		String search = null;
		if (request.getParameter("search") != null)
			search = request.getParameter("search");

		try {
			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new BusinessException("Empresa não foi encontrada.");

			// The levels are scoped by the company id, unlike the pleito types above, which are
			// not.
			final List<NivelAgencia> niveis = this.pleitoService.findNiveisAgencia(emp.getId(), search);
			if (niveis != null && !niveis.isEmpty()) {
				for (final NivelAgencia nivel : niveis) {
					nivel.setDatHorCadastro(null);
					nivel.setIdUsuarioIns(null);
					nivel.setDatHorAlteracao(null);
					nivel.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<List<NivelAgencia>>(niveis, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findNiveisAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findNiveisAgencia", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Loads an agency level by id within the path's company. The "Empresa não encontrada" status
	 * is thrown inside the try, so the catch-all rewraps it as a new 400 carrying that exception's
	 * message.
	 */
	@GetMapping(value = "/{empresa}/{idNivelAgencia}/nivelAgencia")
	@Operation(summary = "Exibe o nível da agência conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<NivelAgencia> getNivelAgencia(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idNivelAgencia") final Integer idNivelAgencia)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("Executando getNivelAgencia");

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			final NivelAgencia nivelAgencia = this.pleitoService.getNivelAgenciaById(idNivelAgencia, empresaDB.getId());

			return new ResponseEntity<>(nivelAgencia, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getNivelAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.getNivelAgencia", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Path variables are bound by name, so listing idNivel before empresa in the signature has no
	 * effect on routing. The level is deleted within the path's company, and the 400 for an
	 * unknown sigla propagates as thrown because only BusinessException is caught.
	 */
	@DeleteMapping(value = "/{empresa}/{idNivel}/nivelAgencia")
	@Operation(summary = "Exclui o nível de agência de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteNivelAgencia(@PathVariable(name = "idNivel") final Integer idNivel,
			@PathVariable(name = "empresa") final String empresa,
			final HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteNivelAgencia({})", idNivel);

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			this.pleitoService.deleteNivelAgencia(idNivel, empresaDB.getId());
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteNivelAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the level from the body under the stored user's id and answers 201; the path company
	 * is not applied to the body.
	 */
	@PostMapping(value = "/{empresa}/nivelAgencia")
	@Operation(summary = "Salva os níveis de agência de pleito a partir de seu payload")
	public ResponseEntity<NivelAgencia> saveNivelAgencia(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final NivelAgencia nivelAgencia,
			final HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveNivelAgencia({})", nivelAgencia);
			return new ResponseEntity<>(this.pleitoService.saveNivelAgencia(nivelAgencia, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveNivelAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Lists the company's priorities matching the optional search and clears their audit fields.
	 * The Empresa is not checked for null, so when the lookup returns null emp.getId() throws and
	 * the catch-all answers 400.
	 */
	@GetMapping(value = "/{empresa}/prioridades")
	@Operation(summary = "Localiza as prioridades de pleito de acordo com a empresa")
	@ResponseBody
	public ResponseEntity<List<PrioridadePleito>> findPrioridadesPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findPrioridades(emp={})...", empresa);

		String search = null;
		if (request.getParameter("search") != null)
			search = request.getParameter("search");

		try {
			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			final List<PrioridadePleito> prioridades = this.pleitoService.findPrioridadesPleitos(emp.getId(), search);
			if (prioridades != null && !prioridades.isEmpty()) {
				for (final PrioridadePleito prioridade : prioridades) {
					prioridade.setDatHorCadastro(null);
					prioridade.setIdUsuarioIns(null);
					prioridade.setDatHorAlteracao(null);
					prioridade.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<List<PrioridadePleito>>(prioridades, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findTiposPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}


	/**
	 * Looks up the priority by id alone and returns it with 200, an empty body when the service
	 * returns null; the company segment is only logged.
	 */
	@GetMapping(value = "/{empresa}/{idPrioridade}/prioridadePleito")
	@Operation(summary = "Busca a prioridade do pleito conforme seu identificador.")
	public ResponseEntity<PrioridadePleito> getPrioridadePleitoById(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPrioridade") final Integer idPrioridade,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getPrioridadeById({}, {})", empresa, idPrioridade);
			return ResponseEntity.ok().body(this.pleitoService.getPrioridadePleitoById(idPrioridade));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getPrioridadeById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the priority from the body under the stored user's id and answers 201 with the
	 * service's result; the company segment is only logged.
	 */
	@PostMapping(value = "/{empresa}/prioridades")
	@Operation(summary = "Salva as prioridades de pleito a partir de seu payload")
	public ResponseEntity<PrioridadePleito> savePrioridadePleito(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final PrioridadePleito prioridade, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");


		try {
			logger.debug("savePrioridadePleito({}, {})", empresa, prioridade);
			return new ResponseEntity<>(this.pleitoService.savePrioridadePleito(prioridade, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.savePrioridadePleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes by priority id alone and answers 200 with true; the company segment appears only in
	 * the log line.
	 */
	@DeleteMapping(value = "/{empresa}/{idPrioridade}/prioridades")
	@Operation(summary = "Exclui a prioridade do pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deletePrioridadePleito(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPrioridade") final Integer idPrioridade,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");
		try {
			logger.debug("deleteNivelAgencia({}, {})", empresa, idPrioridade);
			this.pleitoService.deletePrioridadePleito(idPrioridade);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deletePrioridadePleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Lists the characteristics of the company's pleitos through
	 * findCaracteristicasPleitoByEmpresa and clears their audit fields. As in
	 * findPrioridadesPleito, a null Empresa makes emp.getId() throw and ends in the catch-all as
	 * 400.
	 */
	@GetMapping(value = "/{empresa}/caracteristicas")
	@Operation(summary = "Localiza as caracteristicas de pleito de acordo com a empresa")
	@ResponseBody
	public ResponseEntity<List<CaracteristicaPleito>> findCaracteristicaPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findPrioridades(emp={})...", empresa);

		try {
			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);

			final List<CaracteristicaPleito> caracteristicas = this.pleitoService
					.findCaracteristicasPleitoByEmpresa(emp.getId());

			if (caracteristicas != null && !caracteristicas.isEmpty()) {
				for (final CaracteristicaPleito caracteristica : caracteristicas) {
					caracteristica.setDatHorCadastro(null);
					caracteristica.setIdUsuarioIns(null);
					caracteristica.setDatHorAlteracao(null);
					caracteristica.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<List<CaracteristicaPleito>>(caracteristicas, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findTiposPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}

	/**
	 * A characteristic is identified by company, pleito, revision and sequence.
	 * getCaracteristicaById takes the sequence before the revision, the reverse of their order in
	 * the path, so the call reorders them.
	 */
	@GetMapping(value = "/{empresa}/{idPleito}/{revisao}/caracteristicasPleito/{seqCaracteristica}")
	@Operation(summary = "Exibe as características do pleito conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<CaracteristicaPleito> getCaracteristicaPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPleito") final Integer idPleito,
			@PathVariable(name = "revisao") final Integer revisao,
			@PathVariable(name = "seqCaracteristica") final Integer seqCaracteristica
	)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("Executando getCaracteristicaPleito");

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// The characteristic is returned without clearing any of its references or audit
			// fields, unlike the list endpoint above.
			final CaracteristicaPleito caracteristicasPleito = this.pleitoService
					.getCaracteristicaById(empresaDB.getId(), idPleito, seqCaracteristica, revisao);

			return new ResponseEntity<>(caracteristicasPleito, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getCaracteristicasPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.getCaracteristicasPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * The owning pleito is loaded from the ids inside the characteristic's own id, including its
	 * idEmpresa, so the path company takes no part in the save. When no pleito is found, the 400
	 * is thrown inside a try that catches only BusinessException and reaches the client as thrown.
	 * The two nulls fill saveCaracteristica parameters that this endpoint does not supply.
	 */
	@PostMapping(value = "/{empresa}/caracteristicas")
	@Operation(summary = "Salva as características de pleito a partir de seu payload")
	public ResponseEntity<CaracteristicaPleito> saveCaracteristicaPleito(
			@PathVariable(name = "empresa") final String empresa,
			@RequestBody final CaracteristicaPleito caracteristica, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveCaracteristicaPleito({}, {})", empresa, caracteristica);
			final Pleito pleito = this.pleitoService.getPleitoById(caracteristica.getId().getIdPleito(),
					caracteristica.getId().getIdEmpresa());

			if (pleito == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
						"Pleito não informado para característica.");

			return new ResponseEntity<>(this.pleitoService.saveCaracteristica(pleito, caracteristica,
					usr.getId(), null, null, getIpExterno(request)), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveCaracteristicaPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes one characteristic within the path's company. deleteCaracteristicaPleito takes
	 * pleito, company, sequence and revision in that order, which differs from the order of the
	 * path segments.
	 */
	@DeleteMapping(value = "/{empresa}/{idPleito}/{revisao}/caracteristicas/{sequencia}")
	@Operation(summary = "Exclui a característica do pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteCaracteristicaPleito(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPleito") final Integer idPleito,
			@PathVariable(name = "revisao") final Integer revisao,
			@PathVariable(name = "sequencia") final Integer sequencia,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteCaracteristicaPleito({})", idPleito);

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			this.pleitoService.deleteCaracteristicaPleito(idPleito, empresaDB.getId(), sequencia, revisao);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteCaracteristicaPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Lists characteristic types matching the optional search. Unlike findTiposPleito, this list
	 * is scoped by company id, and an unknown sigla answers 400 through the catch-all rewrap.
	 */
	@GetMapping(value = "/{empresa}/tiposCaracteristica")
	@Operation(summary = "Retorna os tipos de caraterísticas de pleitos")
	@ResponseBody
	public ResponseEntity<List<TipoCaracteristica>> findTiposCaracteristica(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findTiposCaracteristica(emp={})...", empresa);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<TipoCaracteristica> tipos = this.pleitoService.findTiposCaracteristica(search,
					empresaDB.getId());

			if (tipos != null && !tipos.isEmpty()) {
				for (final TipoCaracteristica tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(tipos, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposCaracteristicas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findTiposCaracteristicas", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Loads a characteristic type by id within the path's company and returns it without clearing
	 * its audit fields; an unknown sigla answers 400 through the catch-all.
	 */
	@GetMapping(value = "/{empresa}/{idTipoCaracteristica}/tipoCaracteristica")
	@Operation(summary = "Exibe o tipo de característica conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<TipoCaracteristica> getTipoCaracteristica(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipoCaracteristica") final Integer idTipoCaracteristica)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("Executando getTipoCaracteristica");

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			final TipoCaracteristica tipoCaracteristica = this.pleitoService.getTipoCaracteristicaById(
					idTipoCaracteristica, empresaDB.getId());

			return new ResponseEntity<>(tipoCaracteristica, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getTipoCaracteristica", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.getTipoCaracteristica", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Saves the characteristic type from the body under the stored user's id and answers 201; the
	 * company segment is not read.
	 */
	@PostMapping(value = "/{empresa}/tiposCaracteristica")
	@Operation(summary = "Salva os tipos de caracteristicas de pleito a partir de seu payload")
	public ResponseEntity<TipoCaracteristica> saveTiposCaracteristicas(
			@PathVariable(name = "empresa") final String empresa, @RequestBody final TipoCaracteristica tipo,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveTiposPleito({})", tipo);

			return new ResponseEntity<>(this.pleitoService.saveTipoCaracteristica(tipo, usr.getId()),
					HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveTiposCaracteristicas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the characteristic type within the path's company; the 400 for an unknown sigla
	 * propagates as thrown because only BusinessException is caught.
	 */
	@DeleteMapping(value = "/{empresa}/{idTipo}/tiposCaracteristica")
	@Operation(summary = "Exclui o tipo de caracteristica de pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteTipoCaracteristica(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipo") final Integer idTipo,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteTipoCaracteristica({})", idTipo);

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			this.pleitoService.deleteTipoCaracteristica(idTipo, empresaDB.getId());
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoCaracteristica", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's pleito statuses matching the optional search and clears their audit
	 * fields in place before returning them with 200.
	 */
	@GetMapping(value = "/{empresa}/status")
	@Operation(summary = "Retorna os status de pleitos")
	@ResponseBody
	public ResponseEntity<List<PleitoStatus>> findStatusPleito(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findStatusPleito(emp={})...", empresa);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<PleitoStatus> status = this.pleitoService.findStatusPleito(empresaDB.getId(), search);

			if (status != null && !status.isEmpty()) {
				for (final PleitoStatus tipo : status) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(status, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findStatusPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findStatusPleito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}

	/**
	 * Looks up the status by id alone and returns it with 200; the company segment is not used at
	 * all.
	 */
	@GetMapping(value = "/{empresa}/{idStatusPleito}/status")
	@Operation(summary = "Busca o status conforme seu identificador.")
	public ResponseEntity<PleitoStatus> getStatusPleitoById(@PathVariable(name = "empresa") final String empresa,
	@PathVariable(name = "idStatusPleito") final Integer idStatusPleito,
	final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getStatusPleitoById({})", idStatusPleito);
			return ResponseEntity.ok().body(this.pleitoService.getStatusPleitoById(idStatusPleito));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getStatusPleitoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the status from the body under the stored user's id and answers 201 with what
	 * saveStatusPleito returns.
	 */
	@PostMapping(value = "/{empresa}/status")
	@Operation(summary = "Salva os status de pleito a partir de seu payload")
	public ResponseEntity<PleitoStatus> saveStatusPleito(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final PleitoStatus status, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveStatusPleito({})", status);
			return new ResponseEntity<>(this.pleitoService.saveStatusPleito(status, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveStatusPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the status by id alone and answers 200 with true; the company segment is only
	 * logged.
	 */
	@DeleteMapping(value = "/{empresa}/{idStatus}/status")
	@Operation(summary = "Exclui o status de pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteStatusPleito(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idStatus") final Integer idStatus,
			final HttpServletRequest request) throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteStatusPleito({}, {})", empresa, idStatus);
			this.pleitoService.deleteStatusPleito(idStatus);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteStatusPleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists agency statuses matching the optional search. findStatusAgencia takes no company id,
	 * so the company segment appears only in the log, and audit fields are cleared on the results.
	 */
	@GetMapping(value = "/{empresa}/statusAgencia")
	@Operation(summary = "Retorna os status de agência")
	@ResponseBody
	public ResponseEntity<List<StatusAgencia>> findStatusAgencia(@PathVariable(name = "empresa") final String empresa,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findStatusAgencia(){}...", empresa);

		try {
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<StatusAgencia> status = this.pleitoService.findStatusAgencia(search);

			if (status != null && !status.isEmpty()) {
				for (final StatusAgencia tipo : status) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(status, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findStatusAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findStatusAgencia", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Looks up the agency status by id alone and returns it with 200; the company segment is only
	 * logged.
	 */
	@GetMapping(value = "/{empresa}/{idStatusAgencia}/statusAgencia")
	@Operation(summary = "Busca o status da agência conforme seu identificador.")
	public ResponseEntity<StatusAgencia> getStatusAgenciaById(@PathVariable(name = "empresa") final String empresa,
	@PathVariable(name = "idStatusAgencia") final Integer idStatusAgencia,
	final HttpServletRequest request) 
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getStatusAgenciaById({}, {})", empresa, idStatusAgencia);
			return ResponseEntity.ok().body(this.pleitoService.getStatusAgenciaById(idStatusAgencia));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getStatusAgenciaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the agency status from the body under the stored user's id and answers 201.
	 */
	@PostMapping(value = "/{empresa}/statusAgencia")
	@Operation(summary = "Salva os status de agência a partir de seu payload")
	public ResponseEntity<StatusAgencia> saveStatusAgencia(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final StatusAgencia status, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveStatusAgencia({}, {})", empresa, status);
			return new ResponseEntity<>(this.pleitoService.saveStatusAgencia(status, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveStatusAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Before deleting, the login has to map to a stored user, otherwise 401; deleteStatusAgencia
	 * itself takes only the status id, so the company segment is only logged.
	 */
	@DeleteMapping(value = "/{empresa}/{idStatus}/statusAgencia")
	@Operation(summary = "Exclui o status de agência de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteStatusAgencia(
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idStatus") final Integer idStatus,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("deleteStatusAgencia({}, {})", empresa, idStatus);
			this.pleitoService.deleteStatusAgencia(idStatus);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteStatusAgencia", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's work groups matching the optional search and clears their audit fields
	 * before returning them.
	 */
	@GetMapping(value = "/{empresa}/gruposTrabalho")
	@Operation(summary = "Retorna os grupos de trabalho de pleitos")
	@ResponseBody
	public ResponseEntity<List<GrupoTrabalho>> findGruposTrabalho(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário/Token não encontrado.");

		logger.debug("API findGruposTrabalho(emp={})...", empresa);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<GrupoTrabalho> grupo = this.pleitoService.findGruposTrabalho(empresaDB.getId(), search);

			if (grupo != null && !grupo.isEmpty()) {
				for (final GrupoTrabalho grupos : grupo) {
					grupos.setDatHorCadastro(null);
					grupos.setIdUsuarioIns(null);
					grupos.setDatHorAlteracao(null);
					grupos.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(grupo, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findGruposTrabalho", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findGruposTrabalho", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Looks up the work group by id alone and returns it with 200; the company segment is only
	 * logged.
	 */
	@GetMapping(value = "/{empresa}/{idGrupoTrabalho}/gruposPleito")
	@Operation(summary = "Busca o grupo de trabalho conforme seu identificador.")
	public ResponseEntity<GrupoTrabalho> getGrupoTrabalhoById(@PathVariable(name = "empresa") final String empresa,
	@PathVariable(name = "idGrupoTrabalho") final Integer idGrupoTrabalho,
	final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getGrupoTrabalhoById({}, {})", empresa, idGrupoTrabalho);
			return ResponseEntity.ok().body(this.pleitoService.getGrupoTrabalhoById(idGrupoTrabalho));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getGrupoTrabalhoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the work group from the body under the stored user's id and answers 201.
	 */
	@PostMapping(value = "/{empresa}/gruposTrabalho")
	@Operation(summary = "Salva os grupos de trabalho de pleito a partir de seu payload")
	public ResponseEntity<GrupoTrabalho> saveGruposTrabalho(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final GrupoTrabalho grupos,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveGruposTrabalho({}, {})", empresa, grupos);
			return new ResponseEntity<>(this.pleitoService.saveGrupoTrabalho(grupos, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveGruposTrabalho", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the work group by id alone and answers 200 with true once the service returns.
	 */
	@DeleteMapping(value = "/{empresa}/{idGrupo}/gruposTrabalho")
	@Operation(summary = "Exclui o grupo de trabalho de pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteGrupoTrabalho(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idGrupo") final Integer idGrupo,
			final HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");
		try {
			logger.debug("deleteGrupoTrabalho({}, {})", empresa, idGrupo);
			this.pleitoService.deleteGrupoTrabalho(idGrupo);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteGrupoTrabalho", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's imbalance types matching the optional search, clearing audit fields on
	 * each returned object.
	 */
	@GetMapping(value = "/{empresa}/tiposDesequilibrio")
	@Operation(summary = "Retorna os tipos de desequilibrio de pleitos")
	@ResponseBody
	public ResponseEntity<List<PleitoTipoDesequilibrio>> findTiposDesequilibrio(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("API findTiposDesequilibrio(emp={})...", empresa);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<PleitoTipoDesequilibrio> tipos = this.pleitoService.findTiposDesequilibrio(empresaDB.getId(),
					search);

			if (tipos != null && !tipos.isEmpty()) {
				for (final PleitoTipoDesequilibrio tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(tipos, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposDesequilibrio", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findTiposDesequilibrio", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}


	/**
	 * Looks up the imbalance type by id alone and returns it with 200; the company segment is only
	 * logged.
	 */
	@GetMapping(value = "/{empresa}/{idTipoDesequilibrio}/tipoDesequilibrio")
	@Operation(summary = "Busca o tipo de desequilibrio conforme seu identificador.")
	public ResponseEntity<PleitoTipoDesequilibrio> getTipoDesequilibrioById(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipoDesequilibrio") final Integer idTipoDesequilibrio,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getPleitoTipoDesequilibrioById({}, {})", empresa, idTipoDesequilibrio);
			return ResponseEntity.ok().body(this.pleitoService.getTipoDesequilibrioById(idTipoDesequilibrio));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getTipoDesequilibrioById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Saves the imbalance type from the body under the stored user's id and answers 201.
	 */
	@PostMapping(value = "/{empresa}/tiposDesequilibrio")
	@Operation(summary = "Salva os tipos de desequilibrio de pleito a partir de seu payload")
	public ResponseEntity<PleitoTipoDesequilibrio> saveTiposDesequilibrio(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final PleitoTipoDesequilibrio tipos, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveTiposDesequilibrio({}, {})", empresa, tipos);

			return new ResponseEntity<>(this.pleitoService.saveTipoDesequilibrio(tipos, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveTiposDesequilibrio", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the imbalance type by id alone and answers 200 with true; the company segment is
	 * only logged.
	 */
	@DeleteMapping(value = "/{empresa}/{idTipo}/tiposDesequilibrio")
	@Operation(summary = "Exclui o tipo de desequilibrio de pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteTipoDesequilibrio(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipo") final Integer idTipo,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteTipoDesequilibrio({}, {})", empresa, idTipo);
			this.pleitoService.deleteTipoDesequilibrio(idTipo);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoDesequilibrio", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's tariff revisions through CadastroService rather than PleitoService,
	 * passing the optional search and a fixed true flag, and clears their audit fields before
	 * returning.
	 */
	@GetMapping(value = "/{empresa}/revisoesTarifarias")
	@Operation(summary = "Retorna as revisões tarifárias de pleitos")
	@ResponseBody
	public ResponseEntity<List<RevisaoTarifaria>> findRevisoesTarifarias(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("API findRevisoesTarifarias(emp={})...", empresa);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<RevisaoTarifaria> revisoes = this.cadastroService.findRevisoesTarifarias(empresaDB.getId(),
					search, true);

			if (revisoes != null && !revisoes.isEmpty()) {
				for (final RevisaoTarifaria revisao : revisoes) {
					revisao.setDatHorCadastro(null);
					revisao.setIdUsuarioIns(null);
					revisao.setDatHorAlteracao(null);
					revisao.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(revisoes, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findRevisoesTarifarias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findRevisoesTarifarias", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Loads one tariff revision through CadastroService by company and id; the company id comes
	 * first in this call, unlike the PleitoService lookups that take the id first.
	 */
	@GetMapping(value = "/{empresa}/{idRevisaoTarifaria}/revisaoTarifaria")
	@Operation(summary = "Exibe a revisão tarifária conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<RevisaoTarifaria> getRevisaoTarifaria(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idRevisaoTarifaria") final Integer idRevisaoTarifaria)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("Executando getRevisaoTarifaria, {}, {}", empresa, idRevisaoTarifaria);

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			final RevisaoTarifaria revisaoTarifaria = this.cadastroService.getRevisaoTarifariaById(empresaDB.getId(),
					idRevisaoTarifaria);

			return new ResponseEntity<>(revisaoTarifaria, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getRevisaoTarifaria", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.getRevisaoTarifaria", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}

	/**
	 * Saves the tariff revision from the body through CadastroService under the stored user's id
	 * and answers 201.
	 */
	@PostMapping(value = "/{empresa}/revisoesTarifarias")
	@Operation(summary = "Salva as revisões tarifárias de pleito a partir de seu payload")
	public ResponseEntity<RevisaoTarifaria> saveRevisaoTarifaria(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final RevisaoTarifaria revisao, final HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveRevisaoTarifaria({}, {})", empresa, revisao);
			return new ResponseEntity<>(this.cadastroService.saveRevisaoTarifaria(revisao, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveRevisaoTarifaria", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the tariff revision within the path's company through CadastroService, again with
	 * the company id as the first argument.
	 */
	@DeleteMapping(value = "{empresa}/{idRevisao}/revisoesTarifarias")
	@Operation(summary = "Exclui a revisão tarifária de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteRevisaoTarifaria(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idRevisao") final Integer idRevisao,
			final HttpServletRequest request) throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteRevisaoTarifaria({})", idRevisao);

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			this.cadastroService.deleteRevisaoTarifaria(empresaDB.getId(), idRevisao);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteRevisaoTarifaria", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


	/**
	 * Lists value ranges matching the optional search. findFaixasValores takes no company id, so
	 * the company segment is only logged, and audit fields are cleared on the results.
	 */
	@GetMapping(value = "/{empresa}/faixasValores")
	@Operation(summary = "Retorna as faixas de valores de pleitos")
	@ResponseBody
	public ResponseEntity<List<FaixaValor>> findFaixasValores(
			@PathVariable(name = "empresa") final String empresa,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("API findFaixasValores(), {}", empresa);

		try {
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<FaixaValor> faixas = this.pleitoService.findFaixasValores(search);

			if (faixas != null && !faixas.isEmpty()) {
				for (final FaixaValor faixa : faixas) {
					faixa.setDatHorCadastro(null);
					faixa.setIdUsuarioIns(null);
					faixa.setDatHorAlteracao(null);
					faixa.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(faixas, HttpStatus.OK);

		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.FaixaValor", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.FaixaValor", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}

	/**
	 * Looks up the value range by id alone and returns it with 200; the company segment is only
	 * logged.
	 */
	@GetMapping(value = "/{empresa}/{idFaixaValor}/faixaValor")
	@Operation(summary = "Busca a faixa de valor conforme seu identificador.")
	public ResponseEntity<FaixaValor> getFaixaValorById(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idFaixaValor") final Integer idFaixaValor,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getFaixaValorById({}, {})", empresa, idFaixaValor);
			return ResponseEntity.ok().body(this.pleitoService.getFaixaValorById(idFaixaValor));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getFaixaValorById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the value range from the body under the stored user's id and answers 201.
	 */
	@PostMapping(value = "/{empresa}/faixasValores")
	@Operation(summary = "Salva as faixas de valores a partir de seu payload")
	public ResponseEntity<FaixaValor> saveFaixaValor(@PathVariable(name = "empresa") final String empresa,
			@RequestBody final FaixaValor faixa, final HttpServletRequest request)
			throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("saveFaixaValor({}, {})", empresa, faixa);
			return new ResponseEntity<>(this.pleitoService.saveFaixaValor(faixa, usr.getId()), HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveFaixaValor", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the value range by id alone and answers 200 with true.
	 */
	@DeleteMapping(value = "/{empresa}/{idFaixa}/faixasValores")
	@Operation(summary = "Exclui a faixa de valor de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteFaixaValor(
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idFaixa") final Integer idFaixa,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deleteFaixaValor({}, {})", empresa, idFaixa);
			this.pleitoService.deleteFaixaValor(idFaixa);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteFaixaValor", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists success chances matching the optional search; the second findPossibilidades argument
	 * is passed as null, and the company segment is only logged.
	 */
	@GetMapping(value = "/{empresa}/possibilidadesExito")
	@Operation(summary = "Retorna as possibilidades êxito de pleitos")
	@ResponseBody
	public ResponseEntity<List<PossibilidadeExito>> findPossibilidadesExito(
			@PathVariable(name = "empresa") final String empresa,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		logger.debug("API findPossibilidadesExito(), {}", empresa);

		try {
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			final List<PossibilidadeExito> possibilidades = this.pleitoService.findPossibilidades(search, null);

			if (possibilidades != null && !possibilidades.isEmpty()) {
				for (final PossibilidadeExito possibilidade : possibilidades) {
					possibilidade.setDatHorCadastro(null);
					possibilidade.setIdUsuarioIns(null);
					possibilidade.setDatHorAlteracao(null);
					possibilidade.setIdUsuarioUpd(null);
				}
			}

			return new ResponseEntity<>(possibilidades, HttpStatus.OK);

		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findPossibilidadesExito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		catch (Exception exc) {
			logger.error("Exception.findPossibilidadesExito", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());

		}
	}

	/**
	 * Looks up the success chance by id alone and returns it with 200.
	 */
	@GetMapping(value = "/{empresa}/{idPossibilidadeExito}/possibilidadesExito")
	@Operation(summary = "Busca a possibilidade de êxito conforme seu identificador.")
	public ResponseEntity<PossibilidadeExito> getPossibilidadeExitoById(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPossibilidadeExito") final Integer idPossibilidadeExito,
			final HttpServletRequest request)
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("getPossibilidadeExitoById({}, {})", empresa, idPossibilidadeExito);
			return ResponseEntity.ok().body(this.pleitoService.getPossibilidadeById(idPossibilidadeExito));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getPossibilidadeExitoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the success chance from the body under the stored user's id and answers 201.
	 */
	@PostMapping(value = "/{empresa}/possibilidadesExito")
	@Operation(summary = "Salva as possibilidades de êxito a partir de seu payload")
	public ResponseEntity<PossibilidadeExito> savePossibilidadeExito(
			@PathVariable(name = "empresa") final String empresa,
			@RequestBody final PossibilidadeExito possibilidade, final HttpServletRequest request)
			throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("savePossibilidadeExito({}, {})", empresa, possibilidade);
			return new ResponseEntity<>(this.pleitoService.savePossibilidade(possibilidade, usr.getId()),
					HttpStatus.CREATED);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.savePossibilidadeExito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the success chance by id alone and answers 200 with true.
	 */
	@DeleteMapping(value = "/{empresa}/{idPossibilidade}/possibilidadesExito")
	@Operation(summary = "Exclui a possibilidade de êxito de acordo com seu ID.")
	public ResponseEntity<Boolean> deletePossibilidadeExito(
			@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPossibilidade") final Integer idPossibilidade,
			final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		try {
			logger.debug("deletePossibilidadeExito({}, {})", empresa, idPossibilidade);
			this.pleitoService.deletePossibilidade(idPossibilidade);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deletePossibilidadeExito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	/**
	 * Removes a pleito of the path's company through removePleito, which also receives the
	 * resourcePath segment, the raw sigla, the stored user's id and the client address. The acting
	 * user is the one resolved from the token and reloaded by login; the idUsuario path segment is
	 * bound but not passed on.
	 */
	@DeleteMapping(value = "/{empresa}/{idPleito}/{idUsuario}/{resourcePath}/pleito")
	@Operation(summary = "Exclui o pleito de acordo com seu ID.")
	public ResponseEntity<Boolean> deletePleito(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idPleito") final Integer idPleito,
			@PathVariable(name = "idUsuario") final Integer idUsuario,
			@PathVariable(name = "resourcePath") final String resourcePath,
			final HttpServletRequest request) throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário/Token não encontrado.");

		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				"Usuário não encontrado para o Login informado.");

		try {
			logger.debug("deletePleito({}, {})", empresa, idPleito);

			final Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
						"Empresa não encontrada para a sigla informada.");

			this.pleitoService.removePleito(idPleito, emp.getId(),
					resourcePath,empresa, usr.getId(), getIpExterno(request));
			return new ResponseEntity<>(true, HttpStatus.OK);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deletePleito", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists cash-flow types matching the optional search. An absent token answers 400 here, not
	 * 401 as in the endpoints above. The TIPOS_FLUXO_CAIXA permission is checked for the token
	 * user's id before the company lookup, so a caller without it gets 401 even for an unknown
	 * sigla. That 401 is thrown inside a try that catches only BusinessException and reaches the
	 * client as thrown.
	 */
	@GetMapping(value = "/{empresa}/fluxosCaixa")
	@Operation(summary = "Lista os tipos de fluxo de caixa cadastrados .")
	public ResponseEntity<List<TipoFluxoCaixa>> findFluxosCaixa(final HttpServletRequest request,
			@PathVariable(name = "empresa") final String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");

		try {
			final Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			String tipoAtivo = null;
			String search = null;

			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			logger.debug("{} - findFluxosCaixa({}, {}, {})", usuario.getLogin(), search, tipoAtivo, empresa);

			// The list is not scoped by company and is returned without clearing audit fields,
			// unlike the other list endpoints.
			final List<TipoFluxoCaixa> rows = this.pleitoService.findTiposFluxosCaixa(search);
			return ResponseEntity.ok().body(rows);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.findFluxosCaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}

	/**
	 * Returns one cash-flow type by id. The permission is checked before the company is resolved,
	 * and the id alone is passed to the service, so the company check only decides whether the
	 * request proceeds.
	 */
	@GetMapping(value = "/{empresa}/fluxosCaixa/{idTipoFluxoCaixa}")
	@Operation(summary = "Busca o fluxo caixa conforme seu ID.")
	public ResponseEntity<TipoFluxoCaixa> getFluxoCaixaById(@PathVariable(name = "empresa") final String empresa,
																   @PathVariable(name = "idTipoFluxoCaixa") final Integer idTipofluxoCaixa,
																   final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");

		logger.debug("{} - Executando getFluxoById({}, {})", usuario.getLogin(), empresa, idTipofluxoCaixa);

		try {
			final Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
					"Usuário não possui permissão para esta ação.");
			}

			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			return ResponseEntity.ok().body(this.pleitoService.getTipoFluxoCaixaById(idTipofluxoCaixa));
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.getFluxoCaixaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}

	/**
	 * Saves the cash-flow type from the body. Here the company is resolved before the permission
	 * check, so an unknown sigla answers 400 even for a caller without permission. The user id
	 * given to the service comes from the token user directly, without reloading by login.
	 */
	@PostMapping(value = "/{empresa}/fluxosCaixa")
	@Operation(summary = "Salva as informações do tipo fluxo de caixa.")
	public ResponseEntity<TipoFluxoCaixa> saveFluxoCaixa(@PathVariable(name = "empresa") final String empresa,
																@RequestBody final TipoFluxoCaixa fluxoCaixa,
																final HttpServletRequest request) throws BusinessException {
		final PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			logger.debug("({}) - saveFluxo({})", usuario.getLogin(), empresa);

			final Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			final TipoFluxoCaixa poderDB = this.pleitoService.saveTipoFluxoCaixa(fluxoCaixa, usuario.getId());
			return ResponseEntity.status(HttpStatus.CREATED).body(poderDB);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.saveFluxoCaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes the cash-flow type by id after the same company-then-permission order as the save
	 * endpoint, answering 200 with true once the service returns.
	 */
	@DeleteMapping(value = "/{empresa}/fluxosCaixa/{idTipoFluxoCaixa}")
	@Operation(summary = "Deleta o fluxo de caixa de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteFluxoCaixa(@PathVariable(name = "empresa") final String empresa,
			@PathVariable(name = "idTipoFluxoCaixa") final Integer idTipoFluxoCaixa, final HttpServletRequest request)
			throws BusinessException
	{
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");

		try {
			final Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			logger.debug("{} - deleteFluxoCaixa({})", usuario.getLogin(), idTipoFluxoCaixa);

			final Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			this.pleitoService.deleteTipoFluxoCaixa(idTipoFluxoCaixa);
			return new ResponseEntity<>(true, HttpStatus.OK);

		}
		catch (BusinessException bizExc) {
			logger.error("BizExc.deleteFluxoCaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


}
