/*
 * Runs scheduled jobs by calling the main application's REST API and a few outside services. init
 * builds the shared client against the configured API base URL after injection. refreshToken logs
 * in with the scheduler credentials from configuration, and the returned JWT is then passed as the
 * bearer token to every other call. Most methods return a lazy Mono that sends one request only
 * when subscribed, while updateDadosIbge, updateIndicadoresRodovias and updateUsuariosInativosSSO
 * block and run several steps in turn. Those three load the global reference codes into the shared
 * refCodes list before reading settings through getRefCodeByName, so the load must come before any
 * lookup.
 */
package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.UnidadeFederacao;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.sso.AccessTokenVO;
import br.com.galmetec.gesconsys.beans.sso.UserAzureVO;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;


import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Component
public class SchedulerClientService {
	private Logger logger = LoggerFactory.getLogger(SchedulerClientService.class);
	/**
	 * Shared client bound to the API base URL; it stays null until init runs, so every method that
	 * uses it needs the bean initialized first.
	 */
	WebClient webClient;
	/**
	 * Reference codes replaced as a whole by fillRefCodes or fillRefCodesGlobals and read by
	 * getRefCodeByName; it is held on the instance, so each load replaces what an earlier one
	 * left.
	 */
	private List<RefCode> refCodes;
	
    @Autowired
    private Environment env;

    /**
     * Runs once after injection, so env is available; forClient with no trust manager uses the
     * default client trust, and the base URL comes from gescon.server.api-url.
     */
    @PostConstruct
	public void init() throws SSLException {
		logger.debug("Inicializando SchedulerClientService...");
        SslContext sslContext = SslContextBuilder
                .forClient()
                .build();

        HttpClient httpClient = HttpClient.create()
                .secure(spec -> spec.sslContext(sslContext));

        webClient = WebClient.builder().baseUrl(env.getProperty("gescon.server.api-url"))
                .clientConnector(new ReactorClientHttpConnector(httpClient)).build();
	}

	/**
	 * Logs in synchronously and returns the token field of the JSON reply, or null when the body
	 * lacks it; an error status surfaces as an exception from block rather than as null.
	 */
	public String refreshToken() {
		logger.debug("executando refreshToken...");
		AuthLogin authPayload = new AuthLogin();
		authPayload.setUserName(env.getProperty("gescon.scheduler.user-name"));
		authPayload.setPassword(env.getProperty("gescon.scheduler.password"));

		WebClient.ResponseSpec response = webClient.post().uri("/auth")
				.header("X-FROM-MICROSERVICE", "SCHEDULER").bodyValue(authPayload).retrieve();
		
		if (response != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> authData = response.bodyToMono(Map.class).block();
			if (authData != null && authData.containsKey("token")) {
				return authData.get("token");
			}
		}
		return null;
	}

	/**
	 * Sends the cutoff as epoch milliseconds in the path: the moment 90 seconds before now in the
	 * system zone, so a run at 10:00:00 sends the instant of 09:58:30.
	 */
	public Mono<Boolean> deleteBloqueiosAntigos(String tokenJwt) {
		logger.debug("executando deleteBloqueiosAntigos...");
		LocalDateTime timeSpan = LocalDateTime.now().minusSeconds(90);
        return webClient.post()
                .uri("/schedulers/bloqueios/{untilTime}", timeSpan.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * As in every Mono method here, nothing is sent until the caller subscribes, and retrieve
	 * turns a 4xx or 5xx reply into an error signal instead of a value.
	 */
	public Mono<Boolean> deleteEnsaiosVazios(String tokenJwt) {
		logger.debug("executando deleteEnsaiosVazios...");
		return webClient
				.delete()
				.uri("/schedulers/ensaiosVazios")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * Emits the integer the server returns in the body.
	 */
	public Mono<Integer> deleteCachedAnexos(String tokenJwt) {
		logger.debug("executando deleteCachedAnexos...");
		return webClient
				.delete()
				.uri("/ged/deleteCachedAnexos")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Integer.class);
	}

	public Mono<Boolean> sendMails(String tokenJwt) {
		logger.debug("executando sendMails...");
        return webClient.post()
                .uri("/schedulers/mails")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> updatePrazoCorrespondencia(String tokenJwt) {
		logger.debug("executando updatePrazoCorrespondencia...");
		return webClient.post()
				.uri("/schedulers/correspondencias/prazos")
                .headers(h -> h.setBearerAuth(tokenJwt))
                .retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> updatePrazoObrigacao(String tokenJwt) throws SchedulerException {
		logger.debug("executando updatePrazoObrigacao...");
		return webClient.post()
				.uri("/schedulers/obrigacoes/prazos")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> updatePrazoRacs(String tokenJwt) throws SchedulerException {
		logger.debug("executando updatePrazoRacs...");
		return webClient.post()
				.uri("/schedulers/racs/prazos")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * Emits the server's integer reply.
	 */
	public Mono<Integer> fillGedFiles(String tokenJwt) {
		logger.debug("executando fillGedFiles...");
		return webClient.post()
				.uri("/ged/fillFiles")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Integer.class);
	}
	
	public Mono<Integer> fillResumoCorresp(String tokenJwt) {
		logger.debug("executando fillResumoCorresp...");
		return webClient.post()
				.uri("/correspondencias/resumos")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Integer.class);
	}
	
	public Mono<Boolean> generateUuid(String tokenJwt) {
		logger.debug("executando generateUuid...");
		return webClient.post()
				.uri("/ged/uuid")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> cleanupCachedMail(String tokenJwt) {
		logger.debug("executando cleanupCachedMail...");
		return webClient.post()
				.uri("/schedulers/mails/cached")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> cleanupOpenSessions(String tokenJwt) {
		logger.debug("executando cleanupOpenSessions...");
		return webClient.post()
				.uri("/schedulers/core/sessions")
                .headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * Waits up to 10 seconds for the whole list, then replaces refCodes; a timeout throws before
	 * the assignment, leaving the previous list in place.
	 */
	private void fillRefCodes(String tokenJwt) {
		refCodes = webClient.get().uri("/core/refCodes/globals").headers(h -> h.setBearerAuth(tokenJwt))
				.retrieve().bodyToFlux(RefCode.class).collectList().block(Duration.ofSeconds(10));
	}
	
	/**
	 * Same as fillRefCodes: both load the global list, overwriting whatever refCodes held.
	 */
	private void fillRefCodesGlobals(String tokenJwt) {
		refCodes = webClient.get().uri("/core/refCodes/globals").headers(h -> h.setBearerAuth(tokenJwt))
				.retrieve().bodyToFlux(RefCode.class).collectList().block(Duration.ofSeconds(10));
	}
	
	/**
	 * A null idEmpresa accepts only entries whose own idEmpresa is null; a non-null argument
	 * accepts any entry that has some idEmpresa, without comparing the two values. The first entry
	 * in list order with the matching name wins, and null means no match.
	 */
	private String getRefCodeByName(Integer idEmpresa, TipoRefCode tipoRefCode) {
		for (RefCode refCode : refCodes) {
			if ((idEmpresa == null && refCode.getIdEmpresa() != null)
					|| (idEmpresa != null && refCode.getIdEmpresa() == null)){
				continue;
			}
			if (refCode.getRefName().equals(tipoRefCode.getRefName())) {
				return refCode.getRefValue();
			}
		}
		return null;
	}
	
	/**
	 * Fills in missing IBGE city codes by matching names against each state's municipality list
	 * and saves them. It then fetches PIB and population for up to 12 coded cities and saves those
	 * cities again.
	 */
	public void updateDadosIbge(String tokenJwt) {
		List<Cidade> cidades = webClient.get().uri("/cidades/pib")
				.header(HttpHeaders.AUTHORIZATION, "Bearer " + tokenJwt)
				.retrieve()
				.bodyToFlux(Cidade.class)
				.collectList()
				.block(Duration.ofSeconds(10));
		
		List<Cidade> cidadesUpdate = new ArrayList<>();

		// With no cities, neither the reference codes nor any outside service is touched.
		if (cidades == null || cidades.isEmpty()) {
			return;
		}
		
		// Distinct UFs that still have at least one city without a code; each becomes one
		// municipality request below.
		List<String> ufLst = new ArrayList<>();
		for (Cidade cidade : cidades) {
			if (cidade.getCodigoIbge() == null) {
				if (!ufLst.contains(cidade.getUf())) {
					ufLst.add(cidade.getUf());
				}
			}
		}
		
		if (ufLst.size() > 0) {
			for (String ufTxt : ufLst) {
				UnidadeFederacao infoUf = UnidadeFederacao.valueOf(ufTxt);
				if (infoUf == null) {
					continue;
				}
				// The host is configurable with a fallback, and the state's IBGE code picks the
				// municipality list.
				StringBuilder apiMunic = new StringBuilder(env.getProperty("gescon.ibge.url", "https://servicodados.ibge.gov.br"))
						.append("/api/v1/localidades/estados");
				apiMunic.append("/").append(infoUf.getCodigoIbge())
					.append("/municipios");
				WebClient wcIbge = WebClient.builder()
						.baseUrl(apiMunic.toString()).build();
				// Blocks with no timeout; each row is read as a map with nome and id.
				List<?> response = wcIbge.get().retrieve()
						.bodyToFlux(Map.class).collectList().block();
				
				for (Object item : response) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> row = (HashMap<String, Object>) item;
					for (Cidade cidade : cidades) {
						// Matches within the same UF, case-insensitively, against the trimmed city
						// description, and only for cities still lacking a code, so a city is
						// never given a code twice.
						if (cidade.getUf().equals(ufTxt) && cidade.getCodigoIbge() == null) {
							if (row.get("nome")
									.toString().equalsIgnoreCase(cidade.getDescricao().trim())) {
								cidade.setCodigoIbge(Integer.valueOf(row.get("id").toString()));
								cidadesUpdate.add(cidade);
								// Stops at the first city matching this row, so one row never
								// gives its code to two same-named cities.
								break;
							}
						}
					}
				}
			}
		}
		
		// Codes found above are saved before enrichment, so they persist even if the PIB or
		// population calls fail.
		saveCidades(tokenJwt, cidadesUpdate);
		
		// The reference codes are loaded only here, after the early return for an empty list.
		fillRefCodes(tokenJwt);
		
		int idx = 0;
		StringBuilder cidadesTxt = new StringBuilder();
		HashMap<String, Cidade> cidadesMap = new HashMap<>();
		
		// Builds the comma list for the N6 locality filter and a lookup keyed by the code as text;
		// a later lookup succeeds only when the reply's locality id is that same text.
		for (Cidade cidade : cidades) {
			if (cidade.getCodigoIbge() == null) {
				continue;
			}
			
			if (cidadesTxt.length() > 0) {
				cidadesTxt.append(",");
			}
			
			cidadesTxt.append(cidade.getCodigoIbge());
			cidadesMap.put(cidade.getCodigoIbge().toString(), cidade);
			// idx is tested before it is incremented, so the loop breaks right after the 12th city
			// is appended (test 11 > 10); each run enriches at most 12 coded cities, taken in list
			// order.
			if (idx++ > 10) {
				break;
			}
		}
		
		String refTxt = null;
		Integer anoPIB = null;
		Integer anoPopulacao = null;
		StringBuilder apiPIB = null;
		StringBuilder apiPopulacao = null;
		// Year settings are parsed as integers, so a non-numeric value throws
		// NumberFormatException.
		refTxt = getRefCodeByName(null, TipoRefCode.IBGE_ANO_PIB);
		if (refTxt != null) {
			anoPIB = Integer.valueOf(refTxt);
		}
		refTxt = getRefCodeByName(null, TipoRefCode.IBGE_ANO_POPULACAO);
		if (refTxt != null) {
			anoPopulacao = Integer.valueOf(refTxt);
		}
		
		refTxt = getRefCodeByName(null, TipoRefCode.IBGE_API_PIB);
		// The PIB call needs both its URL setting and at least one coded city.
		if (refTxt != null && cidadesTxt.length() > 0) {
			apiPIB = new StringBuilder(refTxt.trim());
			// With year Y and codes A and B, the URL ends
			// /periodos/Y/variaveis/37?localidades=N6[A,B].
			apiPIB.append("/periodos/").append(anoPIB);
			apiPIB.append("/variaveis/").append("37");
			apiPIB.append("?localidades=N6[").append(cidadesTxt);
			apiPIB.append("]");
			logger.debug("Executando API IBGE [pib] ={}", apiPIB);
			WebClient wcIbge = WebClient.builder()
		            .baseUrl(apiPIB.toString()).build();
		    List<?> apiResponse = wcIbge.get().retrieve()
		    		.bodyToFlux(Map.class).collectList().block(Duration.ofSeconds(15));
		    // Only the first element of each row's resultados is read; each of its series pairs a
		    // locality with a map of values keyed by year.
		    for (Object item : apiResponse) {
		    	@SuppressWarnings("unchecked")
				HashMap<String, Object> row = (HashMap<String, Object>) item;
		    	@SuppressWarnings("unchecked")
				List<Map<String,Object>> resultados = (List<Map<String, Object>>) row.get("resultados");
		    	Map<String,Object> resultadosMap = resultados.get(0);
		    	@SuppressWarnings("unchecked")
				List<Map<String,Object>> series = (List<Map<String, Object>>) resultadosMap.get("series");
		    	if (series != null) {
			    	for (Map<String, Object> serie : series) {
			    		Map<String, Object> seriePIB = serie;
			    		@SuppressWarnings("unchecked")
						HashMap<String, Object> localidade = (HashMap<String, Object>) seriePIB.get("localidade");
			    		@SuppressWarnings("unchecked")
						HashMap<String, Object> serieAno = (HashMap<String, Object>) seriePIB.get("serie");
			    		Cidade cid = cidadesMap.get(localidade.get("id"));
			    		if (cid != null) {
			    			// The value under the configured year becomes the city's PIB as
			    			// BigDecimal, and localities absent from cidadesMap are ignored.
			    			cid.setPib(new BigDecimal(serieAno.get(anoPIB.toString())
			    					.toString()));
			    		}
					}
		    	}
			}
		}
		
		refTxt = getRefCodeByName(null, TipoRefCode.IBGE_API_POPULACAO);
		// Same flow as the PIB block, with the population URL, year and fixed variable 9324;
		// values become integer habitant counts, so a decimal value fails in Integer.valueOf.
		if (refTxt != null && cidadesTxt.length() > 0) {
			apiPopulacao = new StringBuilder(refTxt.trim());
			apiPopulacao.append("/periodos/").append(anoPopulacao);
			apiPopulacao.append("/variaveis/").append("9324");
			apiPopulacao.append("?localidades=N6[").append(cidadesTxt);
			apiPopulacao.append("]");
			logger.debug("Executando API IBGE [populacao] ={}", apiPopulacao);
			WebClient wcIbge = WebClient.builder()
		            .baseUrl(apiPopulacao.toString()).build();
		    List<?> apiResponse = wcIbge.get().retrieve()
		    		.bodyToFlux(Map.class).collectList().block(Duration.ofSeconds(15));
		    for (Object item : apiResponse) {
		    	@SuppressWarnings("unchecked")
				HashMap<String, Object> row = (HashMap<String, Object>) item;
		    	@SuppressWarnings("unchecked")
				List<Map<String,Object>> resultados = (List<Map<String, Object>>) row.get("resultados");
		    	Map<String,Object> resultadosMap = resultados.get(0);
		    	@SuppressWarnings("unchecked")
				List<Map<String,Object>> series = (List<Map<String, Object>>) resultadosMap.get("series");
		    	if (series != null) {
			    	for (Map<String, Object> serie : series) {
			    		Map<String, Object> seriePop = serie;
			    		@SuppressWarnings("unchecked")
						HashMap<String, Object> localidade = (HashMap<String, Object>) seriePop.get("localidade");
			    		@SuppressWarnings("unchecked")
						HashMap<String, Object> serieAno = (HashMap<String, Object>) seriePop.get("serie");
			    		Cidade cid = cidadesMap.get(localidade.get("id"));
			    		if (cid != null) {
			    			cid.setHabitantes(Integer.valueOf(serieAno.get(anoPopulacao.toString())
			    					.toString()));
			    		}
					}
		    	}
			}
		}
		
		// Saves every city in cidadesMap, whether or not either reply changed it; a city that got
		// its code above is posted a second time here.
		if (cidadesMap.size() > 0) {
			saveCidades(tokenJwt, cidadesMap.values());
		}
	}

	/** /cidades saves one city per request, so each is posted and waited for in turn. */
	private void saveCidades(String tokenJwt, Iterable<Cidade> cidades) {
		// A failing or slow post throws from block and ends the loop, leaving later cities
		// unsaved; each post may wait up to 15 seconds.
		for (Cidade cidade : cidades) {
			webClient.post().uri("/cidades").headers(h -> h.setBearerAuth(tokenJwt))
				.bodyValue(cidade).retrieve().toBodilessEntity().block(Duration.ofSeconds(15));
		}
	}

	/**
	 * These execute methods build the same kind of lazy bearer-authenticated POST as those above,
	 * with no debug log.
	 */
	public Mono<Boolean> executeDailyMailCorresp(String tokenJwt) {
		return webClient.post()
				.uri("/schedulers/mails/daily/corresp")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> executeDailyMailObrigacoes(String tokenJwt) {
		return webClient.post()
				.uri("/schedulers/mails/daily/obrigacoes")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> executeMonthlyMailObrigacoes(String tokenJwt) {
		return webClient.post()
				.uri("/schedulers/mails/monthly/obrigacoes")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> executeDailyMailLicencas(String tokenJwt) {
		return webClient.post()
				.uri("/schedulers/mails/daily/licencas")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	public Mono<Boolean> executeDailyRegistroUsuarioEquipe(String tokenJwt) {
		return webClient.post()
				.uri("/schedulers/mails/daily/usuarios/equipes/registros")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * Emits the reply body as raw text.
	 */
	public Mono<String> checkDocusignStatus(String tokenJwt) {
		logger.debug("executando checkDocusignStatus...");
		return webClient.post()
				.uri("/schedulers/docusign/status")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(String.class);
	}
	
	public Mono<String> checkDocusignDocumentTask(String tokenJwt) {
		logger.debug("executando checkDocusignDocumentTask...");
		return webClient.post()
				.uri("/schedulers/docusign/docs")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(String.class);
	}
	
	/**
	 * Emits the server's integer reply.
	 */
	public Mono<Integer> enriquecerCorrespondenciasIA(String tokenJwt) {
		logger.debug("executando enriquecerCorrespondenciasIA...");
		return webClient.post()
				.uri("/schedulers/correspondencias/ia")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Integer.class);
	}
	
	public Mono<Boolean> checkKartadoPendencias(String tokenJwt) {
		logger.debug("executando checkKartadoPendencias...");
		return webClient.post()
				.uri("/schedulers/kartado/pendencias")
				.headers(h -> h.setBearerAuth(tokenJwt)).retrieve().bodyToMono(Boolean.class);
	}
	
	/**
	 * Loads reference codes, works out the previous calendar month and skips the run when the
	 * stored last-integration range already covers it. Otherwise it queries the configured
	 * accident endpoint for that month and only logs the reply; nothing is saved, and tokenJwt is
	 * used only to load the codes.
	 */
	public void updateIndicadoresRodovias(String tokenJwt) {
		fillRefCodes(tokenJwt);
		LocalDate sysDate = LocalDate.now();
		// From any day of month M this gives the first and last days of month M-1, January rolling
		// back to December of the year before; lastDayOfMonth yields 28, 29, 30 or 31 as needed.
		LocalDate datIni = sysDate.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
		LocalDate datFim = datIni.with(TemporalAdjusters.lastDayOfMonth());
		DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
		
		String ultimaIntegracao = getRefCodeByName(null, TipoRefCode.SISDEMANDA_ULT_INTEGRACAO_API_OPERACAO);
		if (ultimaIntegracao != null && !ultimaIntegracao.isEmpty()) {
			// The stored value is read as two ISO dates joined by a colon; any other count of
			// parts skips the check and the integration runs, and a malformed date throws from
			// parse.
			String[] datas = ultimaIntegracao.split(":");
			if (datas != null & datas.length == 2) {
				LocalDate datIniDB = LocalDate.parse(datas[0].toString(), formatter);
				LocalDate datFimDB = LocalDate.parse(datas[1].toString(), formatter);
				
				// Both stored dates must fall on or after the first day of the previous month,
				// year included.
				if (!datIniDB.isBefore(datIni)
						&& !datFimDB.isBefore(datIni)) {
					logger.debug("Meses já integrados previamente '{}', "
							.concat("desnecessário atualização."), ultimaIntegracao);
					return;
				}
			}
		}
		
		ObjectMapper jsonMapper = new ObjectMapper();
		jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		
		// Without the URL setting the method ends quietly after the date check.
		String apiIntegracao = getRefCodeByName(null, TipoRefCode.SISDEMANDA_URL_API_OPERACAO);
		if (apiIntegracao != null && !apiIntegracao.isEmpty()) {
			String datIniTxt = datIni.format(formatter);
			String datFimTxt = datFim.format(formatter);
			StringBuilder urlIntegracao = new StringBuilder();
			urlIntegracao.append(apiIntegracao)
				.append("/Acidente/Consultar?");
			urlIntegracao.append("dt_inicio=").append(datIniTxt).append("&");
			urlIntegracao.append("dt_fim=").append(datFimTxt);
			logger.debug("Integrando API SisDemanda (Acidentes)={}", urlIntegracao.toString());
			WebClient wcDemanda = WebClient.builder()
		            .baseUrl(urlIntegracao.toString()).build();
			
			// Each string element is split on commas: text before the first comma becomes the key
			// and text between the first and second the value. An element with no comma throws,
			// and a repeated key keeps the later value.
			Map<String, String> rawData = 
					wcDemanda.get().header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
				.retrieve()
				.bodyToFlux(String.class)
				.collectMap(
						item -> item.split(",")[0], 
						item -> item.split(",")[1]).block(Duration.ofSeconds(15));
			logger.debug("rawData==> {}", rawData);
		}
		
	}

	/**
	 * Reads three SSO settings from the reference codes and gets an access token with the
	 * client-credentials grant. It then lists the directory's users and sends their id, names,
	 * mail and enabled flag to the platform in one PUT.
	 */
	public void updateUsuariosInativosSSO(String tokenJwt) throws Exception {
		fillRefCodesGlobals(tokenJwt);
		String clientId = null;
		String clientSecret = null;
		String tenantId = null;
		
		clientId = getRefCodeByName(null, TipoRefCode.INFRA_SSO_CLIENT_ID);
		clientSecret = getRefCodeByName(null, TipoRefCode.INFRA_SSO_CLIENT_SECRET);
		tenantId = getRefCodeByName(null, TipoRefCode.INFRA_SSO_TENANT_ID);
		
		// Any missing setting ends the run with only a debug log, without an exception.
		if (clientId == null
				|| clientSecret == null
				|| tenantId == null) {
			logger.debug("ClientId, ClientSecret ou TenantId == NULL, atualização cancelada.");
			return;
		}
		
        StringBuilder tokenUrl = new StringBuilder();
        // The host is configurable, and the tenant id fills the path, giving
        // host/tenant/oauth2/v2.0/token.
        tokenUrl.append(env.getProperty("gescon.azure.login.url", "https://login.microsoftonline.com")).append("/");
        tokenUrl.append(tenantId);
        tokenUrl.append("/oauth2/v2.0/token");
        
        // Client-credentials form: the application's own id and secret, asking for the default
        // scope of the Graph resource.
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
        map.add("client_id", clientId);
        map.add("scope", "https://graph.microsoft.com/.default");
        map.add("client_secret", clientSecret);
        map.add("grant_type", "client_credentials");
        
		WebClient httpClient = WebClient.builder().baseUrl(tokenUrl.toString()).build();

		// Blocks up to 10 seconds; a timeout or error status throws before the check below.
		AccessTokenVO accessToken = httpClient
				.post()
				.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE)
				.body(BodyInserters.fromFormData(map))
				.retrieve()
				.bodyToMono(AccessTokenVO.class)
				.block(Duration.ofSeconds(10));
		
		if (accessToken == null 
				|| accessToken.getAccessToken() == null
				|| accessToken.getAccessToken().isEmpty()) {
			throw new Exception("Access Token não concedido, verifique.");
		}
        
        StringBuilder userUrl = new StringBuilder();
        userUrl.append(env.getProperty("gescon.azure.graph.url", "https://graph.microsoft.com")).append("/v1.0/users");
        // Asks only for the five fields copied into UserAzureVO below.
        userUrl.append("?$select=id,displayName,userPrincipalName,mail,accountEnabled");

		// The reply is one JSON object whose value array holds the users; the first emitted map is
		// taken and its value list read, so only the users in that single reply are processed.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> usuarios = (List<Map<String, Object>>) 
				((Map<String, Object>) 
					WebClient.builder().baseUrl(userUrl.toString()).build().get()
				.headers(h -> h.setBearerAuth(accessToken.getAccessToken()))
				.retrieve()
				.bodyToFlux(Map.class)
				.collectList()
				.block(Duration.ofSeconds(15))
					.get(0))
					.get("value");
				
		List<UserAzureVO> usersAzure = new ArrayList<>();

		logger.debug("usuarios.size({})...", usuarios.size());
		// Values are cast directly, so a non-string id or a non-boolean accountEnabled throws
		// ClassCastException.
		for (Map<String, Object> user : usuarios) {
			UserAzureVO azureUser = new UserAzureVO();
			azureUser.setId((String) user.get("id"));
			azureUser.setDisplayName((String) user.get("displayName"));
			azureUser.setUserPrincipalName((String) user.get("userPrincipalName"));
			azureUser.setMail((String) user.get("mail"));
			azureUser.setAccountEnabled((Boolean) user.get("accountEnabled"));
			usersAzure.add(azureUser);
		}
		
		// Sends the whole list in one request and waits up to 15 seconds; a null body only
		// suppresses the success log.
		String processed = webClient.put().uri("/usuarios/informacoesSSO")
	        .headers(h -> h.setBearerAuth(tokenJwt))
	        .bodyValue(usersAzure).retrieve().bodyToMono(String.class).block(Duration.ofSeconds(15));
	    
	    if (processed != null) {
	    	logger.debug("Usuários atualizados na Plataforma.");
	    }
	}
	
}
