package br.com.galmetec.gesconsys.business.helper.kartado;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoFotoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioPageVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioVO;
import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/** Cliente REST da API pública do Kartado. */
@Component
public class KartadoApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(KartadoApiClient.class);
    private static final String CONTENT_TYPE_JSON_API = "application/vnd.api+json";
    /**
     * Keys are strings because direction is read as text from the payload.
     */
    private static final Map<String, String> SENTIDO_POR_CODIGO = Map.ofEntries(
            Map.entry("0", "Norte"),
            Map.entry("1", "Sul"),
            Map.entry("2", "Leste"),
            Map.entry("3", "Oeste"),
            Map.entry("4", "Ambos"),
            Map.entry("5", "Não se aplica"),
            Map.entry("6", "Norte/Sul"),
            Map.entry("7", "Leste/Oeste"),
            Map.entry("8", "Transversal"),
            Map.entry("9", "Transversal Norte"),
            Map.entry("10", "Transversal Sul")
    );

    @Autowired
    private RefCodeDAO refCodeDAO;

    /** Timeouts explícitos do cliente da API Kartado (conexão e leitura). */
    private static final Duration KARTADO_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration KARTADO_READ_TIMEOUT = Duration.ofSeconds(60);
    /** Uploads ao S3 usam timeout próprio, maior que o de leitura do Kartado. */
    private static final Duration S3_UPLOAD_TIMEOUT = Duration.ofMinutes(3);

    /** {@link RestTemplate} compartilhado numa única instância, amarrado à fábrica
     *  {@link JdkClientHttpRequestFactory} com os timeouts das constantes acima. */
    private static RestTemplate criarRestTemplateKartado() {
        HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(KARTADO_CONNECT_TIMEOUT)
                .build();
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient);
        factory.setReadTimeout(KARTADO_READ_TIMEOUT);
        return new RestTemplate(factory);
    }

    /**
     * A single RestTemplate serves all companies. The connect timeout belongs to the HttpClient,
     * and the read timeout is applied per request by the factory.
     */
    private final RestTemplate restTemplate = criarRestTemplateKartado();

    /** {@code java.net.http.HttpClient} com connect timeout, dedicado aos uploads ao S3
     *  (o timeout de cada upload é definido por request). */
    private final HttpClient s3HttpClient = HttpClient.newBuilder()
            .connectTimeout(KARTADO_CONNECT_TIMEOUT)
            .build();

    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Pools dedicados pro fan-out paralelo da listagem de inventário:
     *  - {@code kartadoClassExecutor}: até 3 classes simultâneas.
     *  - {@code kartadoPageExecutor}: até 6 buscas de página simultâneas
     *    dentro de uma mesma classe. */
    private final java.util.concurrent.ExecutorService kartadoClassExecutor =
            java.util.concurrent.Executors.newFixedThreadPool(3);
    private final java.util.concurrent.ExecutorService kartadoPageExecutor =
            java.util.concurrent.Executors.newFixedThreadPool(6);

    /** Encerra os pools ao destruir o bean. */
    @jakarta.annotation.PreDestroy
    private void shutdownExecutor() {
        // shutdown lets queued tasks finish without waiting for them. New submissions after this
        // are rejected.
        kartadoClassExecutor.shutdown();
        kartadoPageExecutor.shutdown();
    }

    /** Submete a tarefa ao pool; o limite de 2 min conta a partir do início da execução. */
    private <T> java.util.concurrent.CompletableFuture<T> submeterComTimeout(
            java.util.function.Supplier<T> tarefa, java.util.concurrent.ExecutorService executor) {
        java.util.concurrent.CompletableFuture<T> futuro = new java.util.concurrent.CompletableFuture<>();
        executor.execute(() -> {
            futuro.orTimeout(2, java.util.concurrent.TimeUnit.MINUTES);
            try {
                futuro.complete(tarefa.get());
            } catch (Throwable t) {
                futuro.completeExceptionally(t);
            }
        });
        return futuro;
    }

    /** Cache do token JWT por idEmpresa. */
    private record TokenCache(String jwt, Instant expiresAt) {}
    /**
     * Writes happen only inside the synchronized obterToken path, through login.
     */
    private final Map<Integer, TokenCache> tokenCacheByEmpresa = new ConcurrentHashMap<>();

    /** Limite da paginação de inventário. */
    private static final int MAX_PAGINAS_INVENTARIO = 500;

    /** Page size default quando o caller não informa. */
    private static final int DEFAULT_PAGE_SIZE = 200;

    /** URL base da API pública do Kartado. Configurável por empresa (ref code
     *  {@link TipoRefCode#KARTADO_API_URL}). */
    private String getApiUrl(Integer idEmpresa) {
        String url = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.KARTADO_API_URL.getRefName());
        if (url == null || url.isBlank()) {
            // The default is used when the ref code is missing or blank.
            url = (String) TipoRefCode.KARTADO_API_URL.getDefaultValue();
        }
        // Only one trailing slash is removed. That is enough for paths like "/token/login/" not to
        // produce "//".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Resolve a URL do app (SPA) do Kartado correspondente à API configurada, a
     *  partir do host da API: {@code https://api.kartado.com.br} → {@code https://app.kartado.com.br};
     *  {@code https://api.staging.kartado.com.br} → {@code https://app.staging.kartado.com.br}.
     *  Se a URL da API não usar o padrão {@code api.*}, cai no app de produção. */
    public String getAppUrl(Integer idEmpresa) {
        String api = getApiUrl(idEmpresa);
        if (api != null && api.contains("://api.")) {
            // Only the first "://api." is replaced, which turns the API host into the matching app
            // host.
            return api.replaceFirst("://api\\.", "://app.");
        }
        return "https://app.kartado.com.br";
    }

    /** Devolve um token JWT válido (do cache ou renovado via login). Sincronizado pra
     *  evitar várias threads logando em paralelo numa renovação. */
    private synchronized String obterToken(Integer idEmpresa, boolean forcarRenovacao) {
        TokenCache cached = tokenCacheByEmpresa.get(idEmpresa);
        // A token is reused only while more than 1h of its locally assumed 6-day life is left. For
        // example, a token cached at time T is replaced by a new login from T + 6d - 1h on. The
        // expiry comes from this client's own clock and is not read from the JWT.
        if (!forcarRenovacao && cached != null && cached.expiresAt().isAfter(Instant.now().plus(Duration.ofHours(1)))) {
            return cached.jwt();
        }
        return login(idEmpresa);
    }

    /** Autentica na API e devolve o token JWT (já cacheando). O login usa o formato
     *  JSON:API: o tipo fica em {@code data.type} e as credenciais em
     *  {@code data.attributes}. O token é procurado em vários caminhos conhecidos. */
    private String login(Integer idEmpresa) {
        String username = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.KARTADO_USERNAME.getRefName());
        String password = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.KARTADO_PASSWORD.getRefName());
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            throw new BusinessException("Credenciais de integração com o Kartado não configuradas para a empresa.");
        }

        ObjectNode data = objectMapper.createObjectNode();
        data.put("type", "ObtainJSONWebToken");
        ObjectNode attributes = objectMapper.createObjectNode();
        attributes.put("username", username);
        attributes.put("password", password);
        data.set("attributes", attributes);
        ObjectNode body = objectMapper.createObjectNode();
        body.set("data", data);

        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", CONTENT_TYPE_JSON_API);

        LOG.debug("Kartado: autenticando (idEmpresa={}, username={})", idEmpresa, username);
        try {
            // Login calls restTemplate directly rather than through executarComRetry, because
            // there is no token yet that a 401 could renew.
            ResponseEntity<String> response = restTemplate.exchange(getApiUrl(idEmpresa) + "/token/login/",
                    HttpMethod.POST, new HttpEntity<>(body.toString(), headers), String.class);
            JsonNode json = objectMapper.readTree(response.getBody());
            // aceita o token em caminhos alternativos
            String token = extractToken(json);
            if (token == null || token.isBlank()) {
                LOG.error("Kartado /token/login/ respondeu sem um token reconhecível (idEmpresa={}). Corpo: {}",
                        idEmpresa, response.getBody());
                throw new BusinessException("Kartado não retornou um token de autenticação válido.");
            }
            // cacheia por 6 dias; é renovado quando faltar menos de 1h
            tokenCacheByEmpresa.put(idEmpresa, new TokenCache(token, Instant.now().plus(Duration.ofDays(6))));
            LOG.debug("Kartado: autenticado com sucesso (idEmpresa={})", idEmpresa);
            return token;
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao autenticar no Kartado (idEmpresa={})", idEmpresa, exc);
            throw new BusinessException("Falha ao autenticar no Kartado: " + exc.getMessage());
        }
    }

    /** Procura o JWT no corpo de login em caminhos conhecidos (JSON:API e variações). */
    private String extractToken(JsonNode json) {
        String[] candidatePaths = {
            "/data/token",
            "/data/attributes/token",
            "/data/attributes/key",
            "/data/attributes/access",
            "/data/attributes/access_token",
            "/data/attributes/jwt",
            "/data/key",
            "/token", "/key", "/access", "/access_token", "/jwt"
        };
        for (String path : candidatePaths) {
            // asText(null) gives null for missing nodes. The first non-blank path wins, so the
            // JSON:API paths take priority over the bare root keys.
            String value = json.at(path).asText(null);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    private HttpHeaders buildHeaders(Integer idEmpresa, boolean forcarRenovacaoToken) {
        HttpHeaders headers = new HttpHeaders();
        // o Kartado usa o prefixo "JWT " no Authorization
        headers.set("Authorization", "JWT " + obterToken(idEmpresa, forcarRenovacaoToken));
        headers.set("Content-Type", CONTENT_TYPE_JSON_API);
        return headers;
    }

    /** Executa uma chamada autenticada; se vier 401 (token expirado/revogado), renova o token e
     *  tenta uma única vez. */
    private <T> T executarComRetry(Integer idEmpresa, Function<HttpHeaders, T> chamada) {
        try {
            return chamada.apply(buildHeaders(idEmpresa, false));
        } catch (HttpClientErrorException httpExc) {
            // Only 401 triggers a second attempt, with a freshly forced login. Any error from that
            // second attempt, including another 401, goes to the caller unchanged.
            if (httpExc.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                return chamada.apply(buildHeaders(idEmpresa, true));
            }
            throw httpExc;
        }
    }

    /**
     * Lista o mapa de inventário (GET /Inventory/) filtrando por classe de ativo (occurrence_type),
     * opcionalmente por rodovia.
     *
     * Quando {@code page} é informado, devolve apenas aquela página com os
     * metadados da API Kartado. Quando {@code page} é null, auto-pagina
     * acumulando até {@link #MAX_PAGINAS_INVENTARIO} páginas.
     */
    public KartadoInventarioPageVO listarInventarios(Integer idEmpresa, String companyUuid,
                                                     String occurrenceTypeUuid, String nomeClasse,
                                                     String rodovia, Integer page, Integer pageSize) {
        // URLs are resolved once here and passed down, so the parallel page fetches do not each
        // read the ref codes again.
        return listarInventarios(idEmpresa, companyUuid, occurrenceTypeUuid, nomeClasse,
                                 rodovia, page, pageSize, null,
                                 getApiUrl(idEmpresa), getAppUrl(idEmpresa));
    }

    /** Varredura de inventário para o sincronismo da base local: filtra por uma
     *  única classe ({@code nomeClasse}), sem limitar por rodovia, e opcionalmente
     *  limita aos ativos atualizados após {@code updatedAtAfter} (filtro
     *  {@code updated_at_after} do Kartado) — {@code null} traz tudo. Reaproveita
     *  a paginação existente ({@link #listarInventarios}). */
    public KartadoInventarioPageVO listarInventariosClasseParaSync(Integer idEmpresa, String companyUuid,
                                                                   String occurrenceTypeUuid, String nomeClasse,
                                                                   String updatedAtAfter) {
        return listarInventarios(idEmpresa, companyUuid, occurrenceTypeUuid, nomeClasse,
                                 null, null, null, updatedAtAfter,
                                 getApiUrl(idEmpresa), getAppUrl(idEmpresa));
    }

    private KartadoInventarioPageVO listarInventarios(Integer idEmpresa, String companyUuid,
                                                     String occurrenceTypeUuid, String nomeClasse,
                                                     String rodovia, Integer page, Integer pageSize,
                                                     String updatedAtAfter,
                                                     String apiUrl, String appUrl) {
        if (page != null) {
            return buscarPaginaInventario(idEmpresa, companyUuid, occurrenceTypeUuid,
                                          nomeClasse, rodovia, page, pageSize, updatedAtAfter,
                                          apiUrl, appUrl);
        }
        // Every page uses this same size, because the page count below is derived from what page 1
        // returned at this size.
        final int efetivoPageSize = pageSize != null ? pageSize : DEFAULT_PAGE_SIZE;
        // 1ª página sequencial — usa o total_count informado pela API.
        KartadoInventarioPageVO primeira = buscarPaginaInventario(idEmpresa, companyUuid,
                occurrenceTypeUuid, nomeClasse, rodovia, 1, efetivoPageSize, updatedAtAfter,
                apiUrl, appUrl);
        java.util.List<KartadoInventarioVO> todosItens = new java.util.ArrayList<>();
        if (primeira.getItens() != null) {
            todosItens.addAll(primeira.getItens());
        }
        Integer totalCount = primeira.getTotalCount();
        int tamanhoRealPagina1 = primeira.getItens() != null ? primeira.getItens().size() : 0;

        int totalPaginas;
        // A single page is assumed when page 1 came back empty, when the server sent no count, or
        // when the count fits in page 1. This also avoids dividing by zero in the ratio below.
        if (tamanhoRealPagina1 <= 0 || totalCount == null || totalCount <= tamanhoRealPagina1) {
            totalPaginas = 1;
        } else {
            // Dividing by the size page 1 actually returned, not the size requested, keeps the
            // page count right when the server sends fewer items per page than asked. For example,
            // totalCount 1050 with 200 items on page 1 gives ceil(5.25) = 6 pages, and pages 2 to
            // 6 are fetched below.
            int maxPaginasEsperadas = (int) Math.ceil((double) totalCount / tamanhoRealPagina1);
            // This caps the scan at 500 pages, which is 100000 items at the default size of 200.
            // Anything past the cap is not fetched, but totalCount still reports the server's full
            // count.
            totalPaginas = Math.min(maxPaginasEsperadas, MAX_PAGINAS_INVENTARIO);
        }

        if (totalPaginas > 1) {
            // The 2-minute timer starts when a page thread begins the fetch, so time spent queued
            // behind the 6 page threads does not count against it. A timeout fails the future but does not
            // interrupt the HTTP call that is already running.
            java.util.List<java.util.concurrent.CompletableFuture<KartadoInventarioPageVO>> futuros = new java.util.ArrayList<>();
            for (int p = 2; p <= totalPaginas; p++) {
                final int paginaAlvo = p;
                // pool dedicado (kartadoPageExecutor) em vez do commonPool
                // limite de 2 min por página, além do readTimeout da chamada
                futuros.add(submeterComTimeout(() -> buscarPaginaInventario(idEmpresa, companyUuid,
                                occurrenceTypeUuid, nomeClasse, rodovia, paginaAlvo,
                                efetivoPageSize, updatedAtAfter, apiUrl, appUrl), kartadoPageExecutor));
            }
            // desembrulha CompletionException pra propagar a BusinessException
            // original em vez da CompletionException genérica do CompletableFuture.
            for (java.util.concurrent.CompletableFuture<KartadoInventarioPageVO> futuro : futuros) {
                // Futures are joined in the order they were submitted, so items keep page order
                // whatever order the pages finish in. The first failure found in that order is
                // thrown, and futures not yet joined are left running.
                try {
                    KartadoInventarioPageVO pagina = futuro.join();
                    if (pagina.getItens() != null) {
                        todosItens.addAll(pagina.getItens());
                    }
                } catch (java.util.concurrent.CompletionException completionExc) {
                    // A timeout surfaces as a TimeoutException cause, not a BusinessException, so
                    // it gets the generic message below.
                    if (completionExc.getCause() instanceof BusinessException bizExc) {
                        throw bizExc;
                    }
                    throw new BusinessException("Falha ao consultar o mapa de inventário no Kartado: "
                            + completionExc.getMessage());
                }
            }
        }

        KartadoInventarioPageVO resultado = new KartadoInventarioPageVO();
        resultado.setItens(todosItens);
        resultado.setPage(1);
        // pageSize holds the number of merged items, because the result is returned as a single
        // page.
        resultado.setPageSize(todosItens.size());
        // totalCount is the server's figure. It can exceed the number of items gathered when the
        // 500-page cap applies.
        resultado.setTotalCount(totalCount);
        return resultado;
    }

    /** Consulta uma página específica da API Kartado e deserializa de acordo
     *  com os metadados que vierem no payload JSON:API. */
    private KartadoInventarioPageVO buscarPaginaInventario(Integer idEmpresa, String companyUuid,
                                                           String occurrenceTypeUuid, String nomeClasse,
                                                           String rodovia, int page, Integer pageSize,
                                                           String updatedAtAfter,
                                                           String apiUrl, String appUrl) {
        LOG.debug("Kartado: GET Inventory (idEmpresa={}, occurrenceType={}, rodovia={}, page={})",
                idEmpresa, occurrenceTypeUuid, rodovia, page);
        try {
            int efetivoPageSize = pageSize != null ? pageSize : DEFAULT_PAGE_SIZE;
            // build().encode() escapes characters not allowed in a URI, such as spaces and
            // accented letters in road names.
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(apiUrl + "/Inventory/")
                    .queryParam("company", companyUuid)
                    .queryParam("page", page)
                    .queryParam("page_size", efetivoPageSize);
            if (occurrenceTypeUuid != null && !occurrenceTypeUuid.isBlank()) {
                uriBuilder.queryParam("occurrence_type", occurrenceTypeUuid);
            }
            if (rodovia != null && !rodovia.isBlank()) {
                uriBuilder.queryParam("road_name", rodovia);
            }
            if (updatedAtAfter != null && !updatedAtAfter.isBlank()) {
                uriBuilder.queryParam("updated_at_after", updatedAtAfter);
            }
            java.net.URI url = uriBuilder.build().encode().toUri();

            long t0 = System.nanoTime();
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
            LOG.debug("Kartado: Inventory respondeu (occurrenceType={}, page={}) em {} ms",
                    occurrenceTypeUuid, page, (System.nanoTime() - t0) / 1_000_000);
            return parseInventarioJsonApi(objectMapper.readTree(responseBody), appUrl, nomeClasse);
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao listar inventários no Kartado (idEmpresa={})", idEmpresa, exc);
            throw new BusinessException("Falha ao consultar o mapa de inventário no Kartado: " + exc.getMessage());
        }
    }

    /**
     * Modo "todos": lista o inventário consultando a API uma vez por classe (em paralelo) e juntando
     * o resultado (a classe não vem no payload, entra como rótulo). Cada classe faz a própria
     * paginação. Não inclui fotos. A falha de qualquer classe é propagada como
     * {@link BusinessException}. Devolve num único resultado (não paginado).
     */
    public KartadoInventarioPageVO listarInventariosPorClasses(Integer idEmpresa, String companyUuid,
                                                               List<KeyValue> classes, String rodovia, Integer pageSize) {
        java.util.List<KartadoInventarioVO> todosItens = new java.util.ArrayList<>();
        String apiUrl = getApiUrl(idEmpresa);
        String appUrl = getAppUrl(idEmpresa);

        // Dispara as classes em paralelo no pool dedicado. A class has no overall limit, because its
        // pages wait for the page pool shared with the other classes; each page keeps its own limit.
        java.util.List<java.util.concurrent.CompletableFuture<KartadoInventarioPageVO>> futurosPorClasse = new java.util.ArrayList<>();
        for (KeyValue classe : classes) {
            // The key must be a String UUID. The cast happens in the caller's thread before
            // anything is submitted, so a wrong type fails at once.
            final String uuidClasse = (String) classe.getKey();
            final String nomeClasse = classe.getValue();
            // Each class task blocks while it joins its own page futures. Because those pages run
            // in the separate kartadoPageExecutor, a class thread that is waiting never holds a
            // slot its pages need. If both used one pool, three waiting classes could starve their
            // own pages.
            futurosPorClasse.add(java.util.concurrent.CompletableFuture.supplyAsync(() ->
                    listarInventarios(idEmpresa, companyUuid, uuidClasse, nomeClasse,
                            rodovia, null, pageSize, null, apiUrl, appUrl), kartadoClassExecutor));
        }
        // Joining in order keeps the classes in the order given. The first failing class aborts
        // the whole listing.
        for (java.util.concurrent.CompletableFuture<KartadoInventarioPageVO> futuro : futurosPorClasse) {
            try {
                KartadoInventarioPageVO pagina = futuro.join();
                if (pagina.getItens() != null) {
                    todosItens.addAll(pagina.getItens());
                }
            } catch (java.util.concurrent.CompletionException completionExc) {
                // desembrulha pra preservar a BusinessException original se houver
                if (completionExc.getCause() instanceof BusinessException bizExc) {
                    throw bizExc;
                }
                throw new BusinessException("Falha ao consultar o mapa de inventário no Kartado: "
                        + completionExc.getMessage());
            }
        }
        KartadoInventarioPageVO resultado = new KartadoInventarioPageVO();
        resultado.setItens(todosItens);
        resultado.setPage(1);
        resultado.setPageSize(todosItens.size());
        // The merged classes carry no shared server count, so the total is simply the number of
        // items collected.
        resultado.setTotalCount(todosItens.size());
        return resultado;
    }

    /**
     * Lista os nomes de rodovia de {@code GET /Road/} (primeiro campo de nome preenchido entre os
     * candidatos). Devolve strings únicas, na ordem retornada.
     */
    public List<String> listarRodovias(Integer idEmpresa, String companyUuid) {
        LOG.debug("Kartado: GET Road (idEmpresa={})", idEmpresa);
        try {
            java.net.URI url = UriComponentsBuilder.fromUriString(getApiUrl(idEmpresa) + "/Road/")
                    .queryParam("company", companyUuid)
                    .queryParam("page", 1)
                    .queryParam("page_size", 999)
                    .queryParam("sort", "order")
                    .build(true).toUri();
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
            return parseRoads(objectMapper.readTree(responseBody));
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao listar rodovias no Kartado (idEmpresa={})", idEmpresa, exc);
            throw new BusinessException("Falha ao consultar as rodovias no Kartado: " + exc.getMessage());
        }
    }

    private static final String[] CAMPOS_NOME_ROAD = {"name", "road_name", "roadName", "description", "descricao", "label", "title"};

    /** Extrai os nomes únicos (na ordem retornada) das rodovias do payload JSON:API. */
    private List<String> parseRoads(JsonNode json) {
        // LinkedHashSet drops repeated names and keeps the position where each name first
        // appeared.
        java.util.LinkedHashSet<String> nomes = new java.util.LinkedHashSet<>();
        JsonNode data = json.path("data");
        // Both a data array and a data.results array are accepted. Any other shape gives an empty
        // list.
        if (!data.isArray() && data.at("/results").isArray()) {
            data = data.path("results");
        }
        if (data.isArray()) {
            for (JsonNode item : data) {
                // Name fields under attributes are tried first, then the same names on the item
                // itself.
                String nome = firstTextOrNull(item.path("attributes"), CAMPOS_NOME_ROAD);
                if (nome == null) {
                    nome = firstTextOrNull(item, CAMPOS_NOME_ROAD);
                }
                if (nome != null && !nome.isBlank()) {
                    nomes.add(nome);
                }
            }
        }
        return new java.util.ArrayList<>(nomes);
    }

    /**
     * Lista as fotos (ReportingFile) do ponto de inventário {@code uuidInventario} via
     * {@code GET /ReportingFile/?reporting=<uuid>}. Devolve apenas anexos de fotografia
     * (uploadExt == IMAGE).
     */
    public List<KartadoFotoVO> listarFotosInventario(Integer idEmpresa, String companyUuid, String uuidInventario) {
        LOG.debug("Kartado: GET ReportingFile (idEmpresa={}, inventario={})", idEmpresa, uuidInventario);
        try {
            java.net.URI url = UriComponentsBuilder.fromUriString(getApiUrl(idEmpresa) + "/ReportingFile/")
                    .queryParam("company", companyUuid)
                    .queryParam("reporting", uuidInventario)
                    .build(true).toUri();
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
            return parseFotos(objectMapper.readTree(responseBody));
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao listar fotos do inventário no Kartado (idEmpresa={}, inventario={})", idEmpresa, uuidInventario, exc);
            throw new BusinessException("Falha ao consultar as fotos do inventário no Kartado: " + exc.getMessage());
        }
    }

    /** Mantém só anexos de fotografia (uploadExt == IMAGE) e descarta entradas sem URL. */
    private List<KartadoFotoVO> parseFotos(JsonNode json) {
        List<KartadoFotoVO> fotos = new java.util.ArrayList<>();
        JsonNode data = json.path("data");
        if (data.isArray()) {
            for (JsonNode item : data) {
                JsonNode attrs = item.path("attributes");
                String ext = textOrNull(attrs, "uploadExt");
                // The IMAGE check ignores case, and entries with no uploadExt are skipped.
                if (ext == null || !"IMAGE".equalsIgnoreCase(ext)) {
                    continue;
                }
                String upload = textOrNull(attrs, "upload");
                if (upload == null || upload.isBlank()) {
                    continue;
                }
                KartadoFotoVO foto = new KartadoFotoVO();
                foto.setUrl(upload);
                foto.setDescricao(textOrNull(attrs, "description"));
                foto.setDataHora(textOrNull(attrs, "datetime"));
                fotos.add(foto);
            }
        }
        return fotos;
    }

    /** Extrai os dados do ponto (rodovia, km, número, identificação, sentido, vistoria ativa,
     *  coordenadas e contagem de imagens), o link pra abrir no app e as informações de paginação
     *  do payload JSON:API do Kartado. */
    private KartadoInventarioPageVO parseInventarioJsonApi(JsonNode json, String appBaseUrl, String nomeClasse) {
        KartadoInventarioPageVO page = new KartadoInventarioPageVO();
        List<KartadoInventarioVO> itens = new java.util.ArrayList<>();

        // data.results is preferred and the plain data array is the fallback. If neither is an
        // array the page has no items.
        JsonNode data = json.at("/data/results");
        if (data.isMissingNode() || !data.isArray()) {
            data = json.path("data").isArray() ? json.path("data") : data;
        }
        if (data.isArray()) {
            for (JsonNode item : data) {
                JsonNode attrs = item.path("attributes");
                KartadoInventarioVO vo = new KartadoInventarioVO();
                // prefere attributes.uuid; cai pro id do item
                String id = textOrNull(attrs, "uuid");
                if (id == null) id = textOrNull(item, "id");
                vo.setId(id);
                if (vo.getId() != null) {
                    vo.setLinkKartado(appBaseUrl + "/#/Inventory/" + vo.getId() + "/show");
                }
                // nomes em camelCase
                vo.setRoadName(textOrNull(attrs, "roadName"));
                BigDecimal km = firstNumber(attrs, "km");
                if (km != null) vo.setKm(km);
                vo.setNumero(textOrNull(attrs, "number"));
                vo.setIdentification(textOrNull(attrs.path("formData"), "identification"));
                // direction é um código; guarda o código cru e o rótulo legível lado a lado
                String direction = textOrNull(attrs, "direction");
                vo.setDirection(direction);
                vo.setDirectionLabel(labelSentido(direction));
                vo.setActiveInspectionId(textOrNull(item.at("/relationships/activeInspection/data"), "id"));
                // só preenche quando point.coordinates é um [lng, lat] numérico
                JsonNode coords = attrs.at("/point/coordinates");
                // GeoJSON order is [lng, lat], so index 0 is longitude. Non-numeric or short
                // arrays leave both fields unset.
                if (coords.isArray() && coords.size() >= 2 && coords.get(0).isNumber() && coords.get(1).isNumber()) {
                    vo.setLng(coords.get(0).asDouble());
                    vo.setLat(coords.get(1).asDouble());
                }
                JsonNode imageCount = attrs.path("imageCount");
                if (imageCount.isNumber()) vo.setImageCount(imageCount.asInt());
                // The class is not in the payload, so both fields take the label the caller passed
                // in.
                vo.setClasse(nomeClasse);
                vo.setClasseLabel(nomeClasse);
                itens.add(vo);
            }
        }
        page.setItens(itens);

        // paginação reportada pelo servidor
        JsonNode meta = json.at("/meta/pagination");
        // Without meta.pagination, page, pageSize and totalCount keep the VO defaults. A null
        // total makes auto-pagination stop after page 1.
        if (!meta.isMissingNode()) {
            page.setPage(meta.path("page").asInt());
            // page_size reflete o que o servidor devolveu nesta página
            page.setPageSize(itens.size());
            JsonNode count = meta.path("count");
            // A count that is not numeric becomes null rather than 0.
            page.setTotalCount(count.isNumber() ? count.asInt() : null);
        }
        return page;
    }

    private String textOrNull(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Both JSON null and a missing field become null. Numbers come back as text, so 12 becomes
        // "12".
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    /** Primeiro valor textual não-vazio entre os nomes de campo candidatos. Null se nenhum vier
     *  preenchido. */
    private String firstTextOrNull(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = textOrNull(node, field);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /** Primeiro número encontrado entre os campos candidatos, normalizando vírgula decimal. */
    private BigDecimal firstNumber(JsonNode node, String... fields) {
        for (String field : fields) {
            JsonNode value = node.path(field);
            if (value.isNumber()) {
                // Numbers pass through double, so 12.3 becomes BigDecimal 12.3. Text uses a comma
                // as the decimal point, so "12,5" becomes 12.5. Text that cannot be parsed moves
                // on to the next field.
                return BigDecimal.valueOf(value.asDouble());
            }
            if (value.isTextual() && !value.asText().isBlank()) {
                try {
                    return new BigDecimal(value.asText().trim().replace(',', '.'));
                } catch (NumberFormatException ignore) {
                    // tenta o próximo campo
                }
            }
        }
        return null;
    }

    /** Traduz o código numérico do sentido da pista (direction) no rótulo legível.
     *  Códigos desconhecidos caem no próprio valor cru. */
    private String labelSentido(String direction) {
        if (direction == null || direction.isBlank()) {
            return null;
        }
        // The code is trimmed for the lookup, so " 1 " maps to "Sul". An unknown code returns the
        // original untrimmed value.
        return SENTIDO_POR_CODIGO.getOrDefault(direction.trim(), direction);
    }

    // ============================================================================
    // Criação de apontamentos (Reporting)
    // ============================================================================

    /**
     * Cria um apontamento (Reporting) via {@code POST /Reporting/} com a classe, a equipe e o status
     * informados e o {@code formData} do formulário da classe. Devolve o {@code data} do Reporting
     * criado (UUID em {@code id}, número em {@code attributes.number}).
     */
    public JsonNode criarReporting(Integer idEmpresa, String companyUuid, String occurrenceTypeUuid,
                                   String firmUuid, String statusUuid, KartadoApontamentoCreateVO dados) {

        ObjectNode attributes = objectMapper.createObjectNode();
        attributes.put("roadName", dados.getRoadName());
        if (dados.getKm() != null) {
            // km is left out entirely when null rather than being sent as null.
            attributes.put("km", dados.getKm());
        }
        // direction/lane ausentes viram "0"
        attributes.put("direction", dados.getDirection() != null ? dados.getDirection() : "0");
        attributes.put("lane", dados.getLane() != null ? dados.getLane() : "0");
        // datetime ISO-8601
        LocalDateTime foundAt = dados.getFoundAt() != null ? dados.getFoundAt() : LocalDateTime.now();
        // foundAt is read as local time in the JVM default zone and sent as a UTC instant.
        // Instant.toString gives ISO-8601 text ending in "Z".
        attributes.put("foundAt", foundAt.atZone(ZoneId.systemDefault()).toInstant().toString());
        if (dados.getDueAt() != null) {
            // dueAt is a date only, so it is sent as midnight in the JVM zone.
            // dueAtManuallySpecified is set only when dueAt is given.
            attributes.put("dueAt", dados.getDueAt().atStartOfDay(ZoneId.systemDefault()).toInstant().toString());
            attributes.put("dueAtManuallySpecified", true);
        }

        // A null formData is sent as an empty object, never as JSON null.
        attributes.set("formData", objectMapper.valueToTree(dados.getFormData() != null ? dados.getFormData() : Map.<String, Object>of()));

        ObjectNode relationships = objectMapper.createObjectNode();
        relationships.set("company", relationshipData("Company", companyUuid));
        relationships.set("occurrenceType", relationshipData("OccurrenceType", occurrenceTypeUuid));
        relationships.set("status", relationshipData("ServiceOrderActionStatus", statusUuid));
        relationships.set("firm", relationshipData("Firm", firmUuid));

        ObjectNode data = objectMapper.createObjectNode();
        data.put("type", "Reporting");
        data.set("attributes", attributes);
        data.set("relationships", relationships);

        ObjectNode body = objectMapper.createObjectNode();
        body.set("data", data);

        LOG.info("Kartado: criando apontamento (idEmpresa={}, occurrenceType={}, firm={}, status={}, roadName={}, km={})",
                idEmpresa, occurrenceTypeUuid, firmUuid, statusUuid, dados.getRoadName(), dados.getKm());
        try {
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(getApiUrl(idEmpresa) + "/Reporting/", HttpMethod.POST,
                            new HttpEntity<>(body.toString(), headers), String.class).getBody());
            // If the response has no data, path gives a missing node, not null. The caller
            // receives that node and the log shows null for uuid and number.
            JsonNode reporting = objectMapper.readTree(responseBody).path("data");
            LOG.info("Kartado: apontamento criado (idEmpresa={}, uuid={}, number={})",
                    idEmpresa, reporting.path("id").asText(null), reporting.at("/attributes/number").asText(null));
            return reporting;
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao criar apontamento no Kartado (idEmpresa={})", idEmpresa, exc);
            throw new BusinessException("Falha ao criar o apontamento no Kartado: " + exc.getMessage());
        }
    }

    /**
     * Exclui um apontamento (Reporting) via {@code DELETE /Reporting/<uuid>/}. Se o Reporting já não
     * existir (404), apenas registra e retorna; qualquer outra falha vira {@link BusinessException}.
     */
    public void excluirReporting(Integer idEmpresa, String companyUuid, String uuidApontamento) {
        try {
            java.net.URI url = UriComponentsBuilder
                    .fromUriString(getApiUrl(idEmpresa) + "/Reporting/" + uuidApontamento + "/")
                    .queryParam("company", companyUuid)
                    .build(true).toUri();
            executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<>(headers), String.class).getBody());
            LOG.info("Kartado: apontamento (Reporting) excluído (idEmpresa={}, uuid={})", idEmpresa, uuidApontamento);
        } catch (HttpClientErrorException httpExc) {
            // 404 = Reporting já não existe no Kartado; o caller pode seguir pra exclusão local.
            if (httpExc.getStatusCode() == HttpStatus.NOT_FOUND) {
                LOG.info("Kartado: Reporting {} já não existe (404) — segue exclusão só local.", uuidApontamento);
                return;
            }
            LOG.error("Falha ao excluir o apontamento no Kartado (idEmpresa={}, uuid={})", idEmpresa, uuidApontamento, httpExc);
            throw new BusinessException("Falha ao excluir o apontamento no Kartado: " + httpExc.getMessage());
        } catch (Exception exc) {
            LOG.error("Falha ao excluir o apontamento no Kartado (idEmpresa={}, uuid={})", idEmpresa, uuidApontamento, exc);
            throw new BusinessException("Falha ao excluir o apontamento no Kartado: " + exc.getMessage());
        }
    }

    /**
     * Anexa um arquivo a um apontamento (ReportingFile) em 2 etapas:
     * <ol>
     *   <li>Cria o registro: {@code POST /ReportingFile/} (type ReportingFile, attributes: description/
     *       datetime/upload{filename}+md5, rel reporting). Resposta traz {@code attributes.uploadUrl}
     *       — uma policy S3 presigned (url + fields) pra postar o arquivo.</li>
     *   <li>Sobe os bytes ao S3: {@code POST <uploadUrl>} como {@code multipart/form-data} com todos os
     *       {@code fields} da presigned + o campo {@code file}.</li>
     * </ol>
     * Se o upload falhar, tenta remover o ReportingFile criado. md5 é omitido se não puder ser
     * calculado. Devolve o uuid do ReportingFile criado.
     */
    public String enviarAnexoApontamento(Integer idEmpresa, String companyUuid, String uuidReporting,
                                         byte[] bytes, String filename, String contentType) {
        LOG.info("Kartado: enviando anexo ao apontamento (idEmpresa={}, reporting={}, arquivo={}, bytes={})",
                idEmpresa, uuidReporting, filename, bytes != null ? bytes.length : 0);
        try {
            String nomeArquivo = (filename != null && !filename.isBlank()) ? filename : "anexo";

            ObjectNode attributes = objectMapper.createObjectNode();
            attributes.put("description", nomeArquivo);
            attributes.put("datetime", Instant.now().toString());
            ObjectNode uploadObj = objectMapper.createObjectNode();
            uploadObj.put("filename", nomeArquivo);
            attributes.set("upload", uploadObj);
            // MessageDigest throws on null bytes, and that is caught inside md5Hex, so md5 is
            // simply left out of the payload.
            String md5 = md5Hex(bytes);
            if (md5 != null) attributes.put("md5", md5);

            ObjectNode relationships = objectMapper.createObjectNode();
            relationships.set("reporting", relationshipData("Reporting", uuidReporting));

            ObjectNode data = objectMapper.createObjectNode();
            data.put("type", "ReportingFile");
            data.set("attributes", attributes);
            data.set("relationships", relationships);
            ObjectNode body = objectMapper.createObjectNode();
            body.set("data", data);

            // 1) cria o registro e recebe a policy S3 presigned
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(getApiUrl(idEmpresa) + "/ReportingFile/", HttpMethod.POST,
                            new HttpEntity<>(body.toString(), headers), String.class).getBody());
            JsonNode respData = objectMapper.readTree(responseBody).path("data");
            String reportingFileUuid = respData.path("id").asText(null);
            JsonNode uploadUrl = respData.at("/attributes/uploadUrl");
            String s3Url = uploadUrl.path("url").asText(null);
            JsonNode s3Fields = uploadUrl.path("fields");
            // The response is validated before any bytes are sent. If this throws, the
            // ReportingFile created just before stays in place, because cleanup only covers
            // failures of the upload itself.
            if (s3Url == null || s3Url.isBlank() || !s3Fields.isObject()) {
                throw new BusinessException("Kartado não retornou uploadUrl (presigned S3) para o anexo.");
            }

            // 2) sobe os bytes ao S3 (multipart/form-data com as fields da presigned + file)
            try {
                // A BusinessException from a non-2xx S3 response keeps its message when rethrown.
                // Network errors are wrapped by the outer catch.
                enviarArquivoS3(s3Url, s3Fields, bytes, nomeArquivo, contentType);
            } catch (Exception s3Exc) {
                // ReportingFile já criado mas o arquivo não subiu: remove o registro órfão
                // (best-effort) e propaga a falha.
                try {
                    // Cleanup goes through executarComRetry as well, so it can trigger a login of
                    // its own. Its failure is only logged, so the S3 error is the one reported.
                    deletarReportingFile(idEmpresa, reportingFileUuid);
                } catch (Exception delExc) {
                    LOG.warn("Kartado: não foi possível remover o ReportingFile órfão {} após falha no S3: {}",
                            reportingFileUuid, delExc.getMessage());
                }
                throw s3Exc;
            }
            LOG.info("Kartado: anexo enviado (idEmpresa={}, reporting={}, reportingFile={})",
                    idEmpresa, uuidReporting, reportingFileUuid);
            return reportingFileUuid;
        } catch (BusinessException bizExc) {
            throw bizExc;
        } catch (Exception exc) {
            LOG.error("Falha ao enviar anexo ao apontamento Kartado (idEmpresa={}, reporting={})",
                    idEmpresa, uuidReporting, exc);
            throw new BusinessException("Falha ao enviar o anexo ao apontamento no Kartado: " + exc.getMessage());
        }
    }

    /** Sobe o arquivo ao S3 montando o multipart/form-data à mão: fields da policy na ordem
     *  recebida e o file por último. Content-Type do file cai pra application/octet-stream se não
     *  informado. Status HTTP 300 ou mais vira {@link BusinessException}; erros de rede são
     *  propagados. */
    private void enviarArquivoS3(String uploadUrl, JsonNode s3Fields,
                                               byte[] bytes, String filename, String contentType) throws Exception {
        java.nio.charset.Charset charset = StandardCharsets.UTF_8;
        // The same boundary string goes into the Content-Type header below. Every part and the
        // closing delimiter must use it exactly.
        String boundary = "----GesconKartadoBoundary" + System.nanoTime();
        String crlf = "\r\n";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // 1) fields da policy primeiro, na ordem que veio
        Iterator<Map.Entry<String, JsonNode>> it = s3Fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            out.write(("--" + boundary + crlf).getBytes(charset));
            out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + crlf + crlf).getBytes(charset));
            out.write((e.getValue().asText() + crlf).getBytes(charset));
        }
        // 2) por último, o file
        String ct = (contentType != null && !contentType.isBlank()) ? contentType : "application/octet-stream";
        out.write(("--" + boundary + crlf).getBytes(charset));
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"" + crlf).getBytes(charset));
        out.write(("Content-Type: " + ct + crlf + crlf).getBytes(charset));
        out.write(bytes);
        out.write(crlf.getBytes(charset));
        // The closing delimiter is the boundary followed by "--", which ends the multipart body.
        out.write(("--" + boundary + "--" + crlf).getBytes(charset));
        byte[] body = out.toByteArray();

        HttpRequest request = HttpRequest.newBuilder(URI.create(uploadUrl))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                // timeout por request, maior que o de leitura do Kartado
                .timeout(S3_UPLOAD_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        // uma única tentativa, sem retry
        HttpResponse<String> response = s3HttpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // java.net.http does not follow redirects by default, so any 3xx reaches this check and
        // counts as a failure along with 4xx and 5xx.
        if (response.statusCode() >= 300) {
            throw new BusinessException("Upload ao S3 falhou (HTTP " + response.statusCode() + "): " + response.body());
        }
    }

    /** Remove um ReportingFile recém-criado que não recebeu o arquivo (limpa o órfão
     *  quando o upload S3 falha). Não faz nada sem uuid. */
    private void deletarReportingFile(Integer idEmpresa, String uuidReportingFile) {
        // With no uuid there is nothing to delete. This happens when the create response had no
        // id.
        if (uuidReportingFile == null || uuidReportingFile.isBlank()) return;
        String url = getApiUrl(idEmpresa) + "/ReportingFile/" + uuidReportingFile + "/";
        executarComRetry(idEmpresa, headers ->
                restTemplate.exchange(url, HttpMethod.DELETE, new HttpEntity<>(headers), String.class).getBody());
    }

    /** MD5 hex do conteúdo. Null se indisponível — omitido do payload. */
    private String md5Hex(byte[] bytes) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, so -1 becomes "ff". A
                // 16-byte MD5 therefore gives 32 lowercase hex characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Atualiza o status (e, opcionalmente, {@code executedAt}) de um apontamento existente via
     * {@code PATCH /Reporting/<uuid>/}. Com {@code setExecutedAt=true}, grava {@code executedAt}
     * (ou {@code null} pra limpar). Falha é propagada.
     */
    public void patchReportingStatus(Integer idEmpresa, String uuidApontamento, String statusUuid,
                                     LocalDateTime executedAt, boolean setExecutedAt) {
        ObjectNode relationships = objectMapper.createObjectNode();
        relationships.set("status", relationshipData("ServiceOrderActionStatus", statusUuid));

        ObjectNode data = objectMapper.createObjectNode();
        data.put("type", "Reporting");
        data.put("id", uuidApontamento);
        data.set("relationships", relationships);
        // attributes is sent only when setExecutedAt is true. In that case a null executedAt is
        // sent as an explicit JSON null to clear the field. Otherwise executedAt is left out and
        // the server keeps its value.
        if (setExecutedAt) {
            ObjectNode attributes = objectMapper.createObjectNode();
            if (executedAt != null) {
                attributes.put("executedAt", executedAt.atZone(ZoneId.systemDefault()).toInstant().toString());
            } else {
                attributes.putNull("executedAt");
            }
            data.set("attributes", attributes);
        }

        ObjectNode body = objectMapper.createObjectNode();
        body.set("data", data);

        LOG.info("Kartado: PATCH status do apontamento uuid={} -> status={} (executedAt={})",
                uuidApontamento, statusUuid, setExecutedAt ? String.valueOf(executedAt) : "inalterado");
        // Errors here are not wrapped in BusinessException. RestTemplate exceptions reach the
        // caller as they are.
        executarComRetry(idEmpresa, headers ->
                restTemplate.exchange(getApiUrl(idEmpresa) + "/Reporting/" + uuidApontamento + "/", HttpMethod.PATCH,
                        new HttpEntity<>(body.toString(), headers), String.class));
    }

    /**
     * Vincula um apontamento ao ponto de inventário via {@code PATCH /Reporting/<uuidReporting>/},
     * definindo o {@code Inventory} como parent. Se o Inventory tiver obra ({@code construction}),
     * a mesma obra é gravada no Reporting; caso contrário, grava só o parent. Falha do PATCH é
     * propagada.
     */
    public void vincularApontamentoAoInventario(Integer idEmpresa, String companyUuid,
                                                String uuidInventario, String uuidReporting) {
        // Reporting: parent=Inventory + construction=mesma Obra do Inventory. `attributes` não é tocado.
        ObjectNode relParent = objectMapper.createObjectNode();
        relParent.set("parent", relationshipData("Inventory", uuidInventario));
        // The obra is looked up before the PATCH. A failed lookup returns null, so the parent link
        // is still written.
        ObjectNode construction = obterConstructionDoInventario(idEmpresa, companyUuid, uuidInventario);
        if (construction != null) {
            relParent.set("construction", construction);
        }

        ObjectNode dataRep = objectMapper.createObjectNode();
        dataRep.put("type", "Reporting");
        dataRep.put("id", uuidReporting);
        dataRep.set("relationships", relParent);

        ObjectNode bodyRep = objectMapper.createObjectNode();
        bodyRep.set("data", dataRep);

        URI urlRep = UriComponentsBuilder.fromUriString(getApiUrl(idEmpresa) + "/Reporting/" + uuidReporting + "/")
                .queryParam("company", companyUuid)
                .build(true).toUri();
        LOG.info("Kartado: vinculando apontamento uuid={} ao inventário uuid={} (parent{})",
                uuidReporting, uuidInventario,
                construction != null ? " + construction" : "");
        executarComRetry(idEmpresa, headers ->
                restTemplate.exchange(urlRep, HttpMethod.PATCH,
                        new HttpEntity<>(bodyRep.toString(), headers), String.class));
    }

    /**
     * Lê o {@code GET /Inventory/<uuid>/} e devolve o {@code construction.data} (a Obra) pra gravar
     * no {@code construction} do {@code Reporting}. Null se o Inventory não tiver obra ou se a
     * leitura falhar — best-effort, nunca derruba o vínculo.
     */
    private ObjectNode obterConstructionDoInventario(Integer idEmpresa, String companyUuid, String uuidInventario) {
        try {
            URI url = UriComponentsBuilder
                    .fromUriString(getApiUrl(idEmpresa) + "/Inventory/" + uuidInventario + "/")
                    .queryParam("company", companyUuid)
                    .build(true).toUri();
            String responseBody = executarComRetry(idEmpresa, headers ->
                    restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
            JsonNode constrData = objectMapper.readTree(responseBody)
                    .at("/data/relationships/construction/data");
            if (constrData.isObject() && constrData.hasNonNull("id")) {
                // If the relationship has no type, "Construction" is used as the default.
                return relationshipData(constrData.path("type").asText("Construction"), constrData.path("id").asText());
            }
            return null; // Inventory sem obra — grava só o parent
        } catch (Exception exc) {
            LOG.warn("Não foi possível obter a obra (construction) do inventário {} — apontamento fica sem obra: {}",
                    uuidInventario, exc.toString());
            // The full stack trace is logged only at debug, so the warning above stays one line.
            LOG.debug("Detalhe da falha ao obter a obra do inventário {}", uuidInventario, exc);
            return null;
        }
    }

    /** Monta o envelope JSON:API {@code { data: { type, id } }} de um relacionamento. */
    private ObjectNode relationshipData(String type, String id) {
        ObjectNode inner = objectMapper.createObjectNode();
        inner.put("type", type);
        inner.put("id", id);
        ObjectNode wrapper = objectMapper.createObjectNode();
        wrapper.set("data", inner);
        return wrapper;
    }

}
