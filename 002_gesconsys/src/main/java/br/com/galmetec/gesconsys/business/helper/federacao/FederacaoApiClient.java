package br.com.galmetec.gesconsys.business.helper.federacao;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.federacao.AnexoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.ControleTerceiroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.CredenciaisFederacaoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ErroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.LogFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.PaginaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RespostaEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResumoFaixaDominioFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.SituacaoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TerceiroEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoArquivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.TokenFederacaoDTO;
import br.com.galmetec.gesconsys.beans.federacao.VersaoFederadaDTO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Cliente REST da <b>federação de faixa de domínio</b> — consulta e escreve, em tempo real, nos registros da instalação
 * de origem configurada para cada empresa.
 *
 * <p>Mantém por empresa o cliente HTTP (recriado quando o timeout configurado muda), o token de autenticação obtido em
 * {@code /auth} (renovado uma única vez em 401) e um circuit breaker simples (após {@value #FALHAS_PARA_ABRIR} falhas
 * seguidas, as chamadas falham rápido durante a janela de circuito aberto).
 */
@Component
public class FederacaoApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(FederacaoApiClient.class);

    /** Cabeçalho com a identidade do usuário que opera a chamada. */
    private static final String HEADER_ACTING_USER = "X-Gescon-Acting-User";

    /** Timeout de conexão curto (3 s). */
    private static final Duration TIMEOUT_CONEXAO = Duration.ofSeconds(3);

    /** Tamanho máximo de um anexo (250 MB). */
    private static final int TAMANHO_MAXIMO_UPLOAD = 250 * 1024 * 1024;

    /** Renova o token com esta folga antes da expiração, evitando corrida com a validade. */
    private static final Duration FOLGA_RENOVACAO_TOKEN = Duration.ofMinutes(5);

    /** Validade assumida localmente para o token obtido. */
    private static final Duration TTL_TOKEN_LOCAL = Duration.ofMinutes(55);

    /** Falhas seguidas que abrem o circuito para a empresa. */
    private static final int FALHAS_PARA_ABRIR = 3;

    /** Tempo com o circuito aberto antes de nova tentativa de comunicação. */
    private static final Duration JANELA_CIRCUITO_ABERTO = Duration.ofSeconds(60);

    /**
     * Users see the same text for every kind of unavailability: open circuit, 5xx, communication
     * failure or unexpected error.
     */
    private static final String MSG_INDISPONIVEL = "Os dados estão temporariamente indisponíveis.";

    /**
     * Every configuration value (flag, URL, sigla, timeout, credentials) is read through this
     * service each time it is used.
     */
    @Autowired
    private CoreService coreService;

    /**
     * This mapper is shared by the converters of every company client and by error-body parsing.
     * Unknown properties are ignored, so fields added on the origin do not break deserialization.
     * java.time values are written as ISO-8601 text, not numeric timestamps.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** {@link RestTemplate} por empresa — o timeout pode variar entre empresas. */
    private final Map<Integer, ClienteEmpresa> clientePorEmpresa = new ConcurrentHashMap<>();

    /** Token vigente por empresa, mantido em memória. */
    private final Map<Integer, TokenCache> tokenPorEmpresa = new ConcurrentHashMap<>();

    /** Um lock por empresa: na falta do token, a primeira thread autentica e as demais aguardam o resultado. */
    private final Map<Integer, ReentrantLock> locksAutenticacao = new ConcurrentHashMap<>();

    /**
     * An entry is created only on the first failure. A company that never failed has no entry and
     * is never blocked.
     */
    private final Map<Integer, Circuito> circuitoPorEmpresa = new ConcurrentHashMap<>();

    /**
     * The HttpClient is kept so it can be closed when the client is replaced. timeoutSegundos is
     * compared to detect a configuration change.
     */
    private record ClienteEmpresa(RestTemplate restTemplate, HttpClient httpClient, int timeoutSegundos) {}

    /**
     * expiraEm is the local estimate set at login.
     */
    private record TokenCache(String token, Instant expiraEm) {}

    /**
     * This holds per-company state. falhas counts consecutive failures. abertoAte, when set and
     * still in the future, makes calls fail fast.
     */
    private static final class Circuito {
        private final AtomicInteger falhas = new AtomicInteger();
        /**
         * volatile, so a window opened by one thread is seen by the others without locking.
         */
        private volatile Instant abertoAte;
    }

    // ---------------------------------------------------------------- configuração (refList)

    /** Indica se a federação está habilitada para a empresa. */
    public boolean isHabilitado(Integer idEmpresa) {
        // A null company counts as disabled, without consulting the configuration.
        if (idEmpresa == null) return false;

        Object habilitado = coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_HABILITADO);

        // Only a Boolean TRUE enables it. A missing value or any other type, including the text
        // "true", counts as disabled.
        return Boolean.TRUE.equals(habilitado);
    }

    /** Sigla da empresa na origem, usada no caminho das chamadas. */
    public String getSiglaRemota(Integer idEmpresa) {
        String sigla = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_SIGLA_EMPRESA_REMOTA);

        if (sigla == null || sigla.isBlank())
            throw new BusinessException("A sigla da empresa não está configurada.");

        // The value goes into the URL path, so surrounding spaces are removed.
        return sigla.trim();
    }

    /** URL base da API da origem, sem barra final. */
    private String getUrlBase(Integer idEmpresa) {
        String url = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_URL_API);

        if (url == null || url.isBlank())
            throw new BusinessException("A URL do serviço não está configurada.");

        url = url.trim();

        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private int getTimeoutSegundos(Integer idEmpresa) {
        Object timeout = coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_TIMEOUT_SEGUNDOS);

        // A non-integer value, or one that is zero or negative, falls back to the ref code's
        // default; for example, 0 and -5 both use the default.
        if (timeout instanceof Integer valor && valor > 0) return valor;

        // The cast requires the declared default to be an Integer.
        return (Integer) TipoRefCode.FEDERACAO_TIMEOUT_SEGUNDOS.getDefaultValue();
    }

    /** Monta (ou recupera do cache) o {@link RestTemplate} da empresa — recriado quando o timeout configurado muda. */
    private RestTemplate restTemplateDe(Integer idEmpresa) {
        // The timeout is read from the refList on every call, so a change applies to the next
        // request.
        int timeout = getTimeoutSegundos(idEmpresa);
        // o HttpClient da configuração substituída é descartado fora do compute
        AtomicReference<HttpClient> descartar = new AtomicReference<>();

        // compute is atomic per key, so two threads that see a new timeout build only one client.
        ClienteEmpresa cliente = clientePorEmpresa.compute(idEmpresa, (chave, atual) -> {
            // The same timeout keeps the cached client. The first call for a company, or a
            // different timeout, builds a new one.
            if (atual != null && atual.timeoutSegundos() == timeout) return atual;
            if (atual != null) descartar.set(atual.httpClient());
            return construirCliente(timeout);
        });

        // On Java 17 HttpClient has no close(); the replaced client is released once unreferenced.
        descartar.set(null);

        return cliente.restTemplate();
    }

    private ClienteEmpresa construirCliente(int timeoutSegundos) {
        // The 3 s connect timeout is the same for all companies; only the read timeout comes from
        // configuration.
        HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT_CONEXAO).build();

        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient);
        // For example, a configured value of 30 gives a 30-second read timeout on each request.
        factory.setReadTimeout(Duration.ofSeconds(timeoutSegundos));

        RestTemplate restTemplate = new RestTemplate(factory);
        // Every Jackson converter gets the shared mapper, so responses follow the same rules as
        // the error parsing in traduzirErroHttp.
        restTemplate.getMessageConverters().stream()
            .filter(MappingJackson2HttpMessageConverter.class::isInstance)
            .map(MappingJackson2HttpMessageConverter.class::cast)
            .forEach(converter -> converter.setObjectMapper(objectMapper));

        return new ClienteEmpresa(restTemplate, httpClient, timeoutSegundos);
    }

    // ---------------------------------------------------------------- consultas

    /** Listagem paginada e ordenada das faixas na origem. */
    public PaginaFederadaDTO<FaixaDominioResumoDTO> consultar(Integer idEmpresa, String actingUser, FiltroFaixaDominioFederadaDTO filtro) {
        // Only filled criteria become query parameters; paging uses the filter's effective page
        // and size.
        UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(baseDaEmpresa(idEmpresa) + "/faixas");

        adicionar(uri, "pesquisa", filtro.pesquisa());
        adicionarLista(uri, "areas", filtro.areas());
        adicionarLista(uri, "objetivos", filtro.objetivos());
        adicionarLista(uri, "tipos", filtro.tipos());
        adicionarLista(uri, "status", filtro.status());
        adicionarLista(uri, "cidades", filtro.cidades());
        adicionarLista(uri, "rodovias", filtro.rodovias());
        adicionar(uri, "trecho", filtro.trecho());
        adicionar(uri, "datInicial", filtro.datInicial());
        adicionar(uri, "datFinal", filtro.datFinal());
        adicionar(uri, "somenteMinhas", filtro.somenteMinhas());
        adicionar(uri, "pagina", filtro.paginaEfetiva());
        adicionar(uri, "tamanho", filtro.tamanhoEfetivo());
        adicionar(uri, "ordenarPor", filtro.ordenarPor());
        adicionar(uri, "descendente", filtro.descendente());

        return executar(idEmpresa, actingUser, uri.toUriString(),
            new ParameterizedTypeReference<PaginaFederadaDTO<FaixaDominioResumoDTO>>() {});
    }

    /**
     * Exportação do resultado da listagem: a origem gera o arquivo no formato pedido, com as {@code colunas} informadas
     * e os mesmos critérios do filtro.
     */
    public byte[] exportar(Integer idEmpresa, String actingUser, FiltroFaixaDominioFederadaDTO filtro,
                           String formato, List<String> colunas) {
        // The export sends no trecho, paging or ordering, only the criteria below and the chosen
        // columns.
        UriComponentsBuilder uri = UriComponentsBuilder
                .fromUriString(baseDaEmpresa(idEmpresa) + "/faixas/exportacao")
                .queryParam("formato", formato);

        adicionar(uri, "pesquisa", filtro.pesquisa());
        adicionarLista(uri, "areas", filtro.areas());
        adicionarLista(uri, "objetivos", filtro.objetivos());
        adicionarLista(uri, "tipos", filtro.tipos());
        adicionarLista(uri, "status", filtro.status());
        adicionarLista(uri, "cidades", filtro.cidades());
        adicionarLista(uri, "rodovias", filtro.rodovias());
        adicionar(uri, "datInicial", filtro.datInicial());
        adicionar(uri, "datFinal", filtro.datFinal());
        adicionar(uri, "somenteMinhas", filtro.somenteMinhas());
        // The columns go as a repeated parameter, e.g. colunas=a&colunas=b.
        adicionarLista(uri, "colunas", colunas);

        return executar(idEmpresa, actingUser, uri.toUriString(), new ParameterizedTypeReference<byte[]>() {});
    }

    /** Opções dos combos do filtro, fornecidas pela origem. */
    public CombosFaixaDominioDTO combos(Integer idEmpresa, String actingUser) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/combos",
            new ParameterizedTypeReference<CombosFaixaDominioDTO>() {});
    }

    /** Tipos de arquivo associados a um tipo na origem. */
    public List<TipoArquivoFederadoDTO> arquivosDoTipo(Integer idEmpresa, String actingUser, Integer idTipo) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/tipos/" + idTipo + "/arquivos",
            new ParameterizedTypeReference<List<TipoArquivoFederadoDTO>>() {});
    }

    /** Resumo do dashboard federado. */
    public ResumoFaixaDominioFederadoDTO resumoDashboard(Integer idEmpresa, String actingUser) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/dashboard",
            new ParameterizedTypeReference<ResumoFaixaDominioFederadoDTO>() {});
    }

    // ---------------------------------------------------------------- detalhe

    /** Detalhe da faixa na origem. */
    public FaixaDominioFederadaDTO detalhe(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle,
            new ParameterizedTypeReference<FaixaDominioFederadaDTO>() {});
    }

    public List<HistoricoFederadoDTO> historicos(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/historicos",
            new ParameterizedTypeReference<List<HistoricoFederadoDTO>>() {});
    }

    public List<AnexoFederadoDTO> anexos(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/anexos",
            new ParameterizedTypeReference<List<AnexoFederadoDTO>>() {});
    }

    public List<ResponsavelFederadoDTO> responsaveis(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/responsaveis",
            new ParameterizedTypeReference<List<ResponsavelFederadoDTO>>() {});
    }

    public List<VersaoFederadaDTO> versoes(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/versoes",
            new ParameterizedTypeReference<List<VersaoFederadaDTO>>() {});
    }

    public List<LogFederadoDTO> logs(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/logs",
            new ParameterizedTypeReference<List<LogFederadoDTO>>() {});
    }

    /** Controles de terceiros da faixa na origem. */
    public List<ControleTerceiroFederadoDTO> controlesTerceiros(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/terceiros",
            new ParameterizedTypeReference<List<ControleTerceiroFederadoDTO>>() {});
    }

    /** Download do conteúdo de um anexo na origem. */
    public byte[] baixarAnexo(Integer idEmpresa, String actingUser, String uuid) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/anexos/" + uuid,
            new ParameterizedTypeReference<byte[]>() {});
    }

    /** Relatório de comunicação da faixa, gerado pela origem. */
    public byte[] relatorioComunicacao(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/relatorios/comunicacao",
            new ParameterizedTypeReference<byte[]>() {});
    }

    // ---------------------------------------------------------------- escrita

    /** Abertura de faixa remota — devolve o handle gerado na origem. */
    public String abrir(Integer idEmpresa, String actingUser, FaixaDominioEscritaDTO dados) {
        Map<String, String> resposta = enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas",
            HttpMethod.POST, dados, new ParameterizedTypeReference<Map<String, String>>() {});

        // A null body, or a body without "handle", yields null instead of an error.
        return resposta != null ? resposta.get("handle") : null;
    }

    /** Edição da faixa remota. Status {@code 409} vira {@link FederacaoRegistroAlteradoException}. */
    public void editar(Integer idEmpresa, String actingUser, String handle, FaixaDominioEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle,
            HttpMethod.POST, dados, VOID);
    }

    /** Exclusão da faixa remota. */
    public void excluirFaixa(Integer idEmpresa, String actingUser, String handle) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle,
            HttpMethod.DELETE, null, VOID);
    }

    /** Inclusão de histórico na faixa remota — devolve a sequência gerada. */
    public Integer incluirHistorico(Integer idEmpresa, String actingUser, String handle, HistoricoEscritaDTO dados) {
        Map<String, Integer> resposta = enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/historicos", HttpMethod.POST, dados,
            new ParameterizedTypeReference<Map<String, Integer>>() {});

        return resposta != null ? resposta.get("sequencia") : null;
    }

    /** Exclusão de histórico remoto. */
    public void excluirHistorico(Integer idEmpresa, String actingUser, String handle, Integer sequencia) {
        enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/historicos/" + sequencia,
            HttpMethod.DELETE, null, VOID);
    }

    /** Resposta a um histórico remoto — devolve a sequência gerada. */
    public Integer responderHistorico(Integer idEmpresa, String actingUser, String handle,
                                      Integer sequencia, RespostaEscritaDTO dados) {
        Map<String, Integer> resposta = enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/historicos/" + sequencia + "/resposta",
            HttpMethod.POST, dados, new ParameterizedTypeReference<Map<String, Integer>>() {});

        return resposta != null ? resposta.get("sequencia") : null;
    }

    /** Mudança de situação da faixa remota. */
    public void alterarSituacao(Integer idEmpresa, String actingUser, String handle, SituacaoEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/situacao",
            HttpMethod.POST, dados, VOID);
    }

    /** Gera revisão da faixa remota — devolve o handle da nova revisão. */
    public String gerarRevisao(Integer idEmpresa, String actingUser, String handle) {
        Map<String, String> resposta = enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/revisoes", HttpMethod.POST, null,
            new ParameterizedTypeReference<Map<String, String>>() {});

        return resposta != null ? resposta.get("handle") : null;
    }

    /** Exclui a revisão remota. */
    public void excluirRevisao(Integer idEmpresa, String actingUser, String handle, Integer versao) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/revisoes/" + versao,
            HttpMethod.DELETE, null, VOID);
    }

    // ---------------------------------------------------------------- responsáveis

    /** Inclui/atualiza o vínculo de responsável remoto. */
    public void salvarResponsavel(Integer idEmpresa, String actingUser, String handle, ResponsavelEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/responsaveis",
            HttpMethod.POST, dados, VOID);
    }

    /** Remove o vínculo remoto — o {@code idResponsavel} segue junto como parâmetro da consulta. */
    public void excluirResponsavel(Integer idEmpresa, String actingUser, String handle,
                                   Integer sequencia, Integer idResponsavel) {
        // idResponsavel is sent as a query parameter because this DELETE carries no body.
        String url = UriComponentsBuilder
            .fromUriString(baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/responsaveis/" + sequencia)
            .queryParam("idResponsavel", idResponsavel)
            .toUriString();

        enviar(idEmpresa, actingUser, url, HttpMethod.DELETE, null, VOID);
    }

    /** Usuários da origem, para os combos de responsável. */
    public List<ItemComboDTO> usuariosDaOrigem(Integer idEmpresa, String actingUser) {
        return executar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/usuarios",
            new ParameterizedTypeReference<List<ItemComboDTO>>() {});
    }

    // ---------------------------------------------------------------- terceiros

    /** Envia o lote à origem — devolve a sequência gerada. Status {@code 409} vira {@link FederacaoRegistroAlteradoException}. */
    public Integer enviarLoteTerceiros(Integer idEmpresa, String actingUser, String handle, TerceiroEscritaDTO dados) {
        Map<String, Integer> resposta = enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/terceiros", HttpMethod.POST, dados,
            new ParameterizedTypeReference<Map<String, Integer>>() {});

        return resposta != null ? resposta.get("sequencia") : null;
    }

    /** Aprova ou recusa o lote na origem. */
    public void decidirLoteTerceiros(Integer idEmpresa, String actingUser, String handle, Integer sequencia, boolean aprovar) {
        // Only sequencia and the decision are filled; the same sequencia also appears in the path.
        TerceiroEscritaDTO dados = new TerceiroEscritaDTO(sequencia, null, null, null, null, aprovar);

        enviar(idEmpresa, actingUser,
            baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/terceiros/" + sequencia + "/situacao",
            HttpMethod.POST, dados, VOID);
    }

    /** Exclusão de anexo da faixa remota. */
    public void excluirAnexo(Integer idEmpresa, String actingUser, String handle, Integer sequencia) {
        enviar(idEmpresa, actingUser, baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/anexos/" + sequencia,
            HttpMethod.DELETE, null, VOID);
    }

    /** Envio de anexo à faixa remota (multipart) — devolve o uuid gerado na origem. */
    public String enviarAnexo(Integer idEmpresa, String actingUser, String handle, String tipoAnexo,
                              String nomeArquivo, String contentType, byte[] conteudo) {
        // tipoAnexo is sent as a query parameter, because the multipart body holds only the file
        // part.
        String url = UriComponentsBuilder
            .fromUriString(baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/anexos")
            .queryParam("tipoAnexo", tipoAnexo)
            .toUriString();

        Map<String, String> resposta = enviarMultipart(idEmpresa, actingUser, url, nomeArquivo, contentType, conteudo,
            new ParameterizedTypeReference<Map<String, String>>() {});

        return resposta != null ? resposta.get("uuid") : null;
    }

    /** Envio de anexo de histórico remoto (multipart). */
    public void enviarAnexoHistorico(Integer idEmpresa, String actingUser, String handle, Integer sequencia,
                                     String nomeArquivo, String contentType, byte[] conteudo) {
        String url = baseDaEmpresa(idEmpresa) + "/faixas/" + handle + "/historicos/" + sequencia + "/anexos";

        enviarMultipart(idEmpresa, actingUser, url, nomeArquivo, contentType, conteudo, VOID);
    }

    // ---------------------------------------------------------------- demandas

    /** Prefixo das rotas de demandas na origem. */
    private String baseDemandas(Integer idEmpresa) {
        return baseDaEmpresa(idEmpresa) + "/demandas";
    }

    /** Listagem paginada das demandas na origem — mesmos filtros da listagem de faixas, mais {@code demandaPublica}. */
    public PaginaFederadaDTO<FaixaDominioResumoDTO> consultarDemandas(Integer idEmpresa, String actingUser,
                                                                      FiltroFaixaDominioFederadaDTO filtro) {
        UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(baseDemandas(idEmpresa));

        adicionar(uri, "pesquisa", filtro.pesquisa());
        adicionarLista(uri, "areas", filtro.areas());
        adicionarLista(uri, "objetivos", filtro.objetivos());
        adicionarLista(uri, "tipos", filtro.tipos());
        adicionarLista(uri, "status", filtro.status());
        adicionarLista(uri, "cidades", filtro.cidades());
        adicionarLista(uri, "rodovias", filtro.rodovias());
        adicionar(uri, "trecho", filtro.trecho());
        adicionar(uri, "datInicial", filtro.datInicial());
        adicionar(uri, "datFinal", filtro.datFinal());
        adicionar(uri, "somenteMinhas", filtro.somenteMinhas());
        // This is the only criterion added beyond the faixa listing.
        adicionar(uri, "demandaPublica", filtro.demandaPublica());
        adicionar(uri, "pagina", filtro.paginaEfetiva());
        adicionar(uri, "tamanho", filtro.tamanhoEfetivo());
        adicionar(uri, "ordenarPor", filtro.ordenarPor());
        adicionar(uri, "descendente", filtro.descendente());

        return executar(idEmpresa, actingUser, uri.toUriString(),
            new ParameterizedTypeReference<PaginaFederadaDTO<FaixaDominioResumoDTO>>() {});
    }

    /** Opções dos combos de demandas, fornecidas pela origem. */
    public CombosFaixaDominioDTO combosDemandas(Integer idEmpresa, String actingUser) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/combos",
            new ParameterizedTypeReference<CombosFaixaDominioDTO>() {});
    }

    /** Resumo do dashboard das demandas na origem. */
    public ResumoFaixaDominioFederadoDTO resumoDashboardDemandas(Integer idEmpresa, String actingUser) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/dashboard",
            new ParameterizedTypeReference<ResumoFaixaDominioFederadoDTO>() {});
    }

    /** Exportação das demandas: a origem gera o arquivo no formato pedido, com as colunas e os critérios do filtro. */
    public byte[] exportarDemandas(Integer idEmpresa, String actingUser, FiltroFaixaDominioFederadaDTO filtro,
                                   String formato, List<String> colunas) {
        UriComponentsBuilder uri = UriComponentsBuilder
                .fromUriString(baseDemandas(idEmpresa) + "/exportacao")
                .queryParam("formato", formato);

        adicionar(uri, "pesquisa", filtro.pesquisa());
        adicionarLista(uri, "areas", filtro.areas());
        adicionarLista(uri, "objetivos", filtro.objetivos());
        adicionarLista(uri, "tipos", filtro.tipos());
        adicionarLista(uri, "status", filtro.status());
        adicionarLista(uri, "cidades", filtro.cidades());
        adicionarLista(uri, "rodovias", filtro.rodovias());
        adicionar(uri, "datInicial", filtro.datInicial());
        adicionar(uri, "datFinal", filtro.datFinal());
        adicionar(uri, "somenteMinhas", filtro.somenteMinhas());
        adicionar(uri, "demandaPublica", filtro.demandaPublica());
        adicionarLista(uri, "colunas", colunas);

        return executar(idEmpresa, actingUser, uri.toUriString(), new ParameterizedTypeReference<byte[]>() {});
    }

    /** Detalhe da demanda na origem. */
    public FaixaDominioFederadaDTO detalheDemanda(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle,
            new ParameterizedTypeReference<FaixaDominioFederadaDTO>() {});
    }

    public List<HistoricoFederadoDTO> historicosDemanda(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/historicos",
            new ParameterizedTypeReference<List<HistoricoFederadoDTO>>() {});
    }

    public List<ResponsavelFederadoDTO> responsaveisDemanda(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/responsaveis",
            new ParameterizedTypeReference<List<ResponsavelFederadoDTO>>() {});
    }

    public List<LogFederadoDTO> logsDemanda(Integer idEmpresa, String actingUser, String handle) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/logs",
            new ParameterizedTypeReference<List<LogFederadoDTO>>() {});
    }

    /** Abertura de demanda — devolve o handle gerado na origem. */
    public String abrirDemanda(Integer idEmpresa, String actingUser, FaixaDominioEscritaDTO dados) {
        Map<String, String> resposta = enviar(idEmpresa, actingUser, baseDemandas(idEmpresa),
            HttpMethod.POST, dados, new ParameterizedTypeReference<Map<String, String>>() {});

        return resposta != null ? resposta.get("handle") : null;
    }

    /** Edição da demanda remota — 409 vira {@link FederacaoRegistroAlteradoException}. */
    public void editarDemanda(Integer idEmpresa, String actingUser, String handle, FaixaDominioEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle,
            HttpMethod.POST, dados, VOID);
    }

    /** Exclusão da demanda na origem. */
    public void excluirDemanda(Integer idEmpresa, String actingUser, String handle) {
        enviar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle,
            HttpMethod.DELETE, null, VOID);
    }

    public Integer incluirHistoricoDemanda(Integer idEmpresa, String actingUser, String handle, HistoricoEscritaDTO dados) {
        Map<String, Integer> resposta = enviar(idEmpresa, actingUser,
            baseDemandas(idEmpresa) + "/" + handle + "/historicos", HttpMethod.POST, dados,
            new ParameterizedTypeReference<Map<String, Integer>>() {});

        return resposta != null ? resposta.get("sequencia") : null;
    }

    /** Exclusão de histórico da demanda remota. */
    public void excluirHistoricoDemanda(Integer idEmpresa, String actingUser, String handle, Integer sequencia) {
        enviar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/historicos/" + sequencia,
            HttpMethod.DELETE, null, VOID);
    }

    public Integer responderHistoricoDemanda(Integer idEmpresa, String actingUser, String handle,
                                             Integer sequencia, RespostaEscritaDTO dados) {
        Map<String, Integer> resposta = enviar(idEmpresa, actingUser,
            baseDemandas(idEmpresa) + "/" + handle + "/historicos/" + sequencia + "/resposta",
            HttpMethod.POST, dados, new ParameterizedTypeReference<Map<String, Integer>>() {});

        return resposta != null ? resposta.get("sequencia") : null;
    }

    /** Envio de anexo de histórico da demanda (multipart). */
    public void enviarAnexoHistoricoDemanda(Integer idEmpresa, String actingUser, String handle, Integer sequencia,
                                            String nomeArquivo, String contentType, byte[] conteudo) {
        String url = baseDemandas(idEmpresa) + "/" + handle + "/historicos/" + sequencia + "/anexos";

        enviarMultipart(idEmpresa, actingUser, url, nomeArquivo, contentType, conteudo, VOID);
    }

    /** Mudança de situação da demanda remota. */
    public void alterarSituacaoDemanda(Integer idEmpresa, String actingUser, String handle, SituacaoEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/situacao",
            HttpMethod.POST, dados, VOID);
    }

    /** Inclui/atualiza o responsável da demanda remota. */
    public void salvarResponsavelDemanda(Integer idEmpresa, String actingUser, String handle, ResponsavelEscritaDTO dados) {
        enviar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/" + handle + "/responsaveis",
            HttpMethod.POST, dados, VOID);
    }

    public void excluirResponsavelDemanda(Integer idEmpresa, String actingUser, String handle,
                                          Integer sequencia, Integer idResponsavel) {
        String url = UriComponentsBuilder
            .fromUriString(baseDemandas(idEmpresa) + "/" + handle + "/responsaveis/" + sequencia)
            .queryParam("idResponsavel", idResponsavel)
            .toUriString();

        enviar(idEmpresa, actingUser, url, HttpMethod.DELETE, null, VOID);
    }

    /** Download de anexo da demanda na origem. */
    public byte[] baixarAnexoDemanda(Integer idEmpresa, String actingUser, String uuid) {
        return executar(idEmpresa, actingUser, baseDemandas(idEmpresa) + "/anexos/" + uuid,
            new ParameterizedTypeReference<byte[]>() {});
    }

    // ---------------------------------------------------------------- núcleo HTTP

    /** Tipo de referência para respostas sem corpo. */
    private static final ParameterizedTypeReference<Void> VOID = new ParameterizedTypeReference<>() {};

    /** Envio com corpo JSON (POST/DELETE). */
    private <T> T enviar(Integer idEmpresa, String actingUser, String url, HttpMethod metodo,
                         Object corpo, ParameterizedTypeReference<T> tipo) {
        return executarChamada(idEmpresa, actingUser, url, metodo, headers -> {
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new HttpEntity<>(corpo, headers);
        }, tipo);
    }

    /** Envio multipart de um único arquivo (parte {@code file}), limitado a 250 MB. */
    private <T> T enviarMultipart(Integer idEmpresa, String actingUser, String url, String nomeArquivo,
                                  String contentType, byte[] conteudo, ParameterizedTypeReference<T> tipo) {
        // These checks run before the circuit and the token, so an invalid file never costs a
        // network call.
        if (conteudo == null || conteudo.length == 0)
            throw new BusinessException("Arquivo vazio.");

        if (nomeArquivo == null || nomeArquivo.isBlank())
            throw new BusinessException("Nome do arquivo não informado.");

        // The limit is 250 × 1024 × 1024 = 262,144,000 bytes; a file of exactly that size is
        // accepted.
        if (conteudo.length > TAMANHO_MAXIMO_UPLOAD)
            throw new BusinessException("Arquivo excede o tamanho máximo permitido (250 MB).");

        // The trimmed name is captured below and becomes the filename of the file part.
        String nome = nomeArquivo.trim();

        // The body is built inside the function, so a 401 retry rebuilds it with the new headers
        // and sends the same bytes again.
        return executarChamada(idEmpresa, actingUser, url, HttpMethod.POST, headers -> {
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // getFilename() define o nome do arquivo enviado na parte multipart
            ByteArrayResource recurso = new ByteArrayResource(conteudo) {
                @Override public String getFilename() { return nome; }
            };

            HttpHeaders parteHeaders = new HttpHeaders();
            // This sets the content type of the file part only; the request itself is
            // multipart/form-data.
            parteHeaders.setContentType(resolverContentType(contentType));

            LinkedMultiValueMap<String, Object> corpo = new LinkedMultiValueMap<>();
            corpo.add("file", new HttpEntity<>(recurso, parteHeaders));

            return new HttpEntity<>(corpo, headers);
        }, tipo);
    }

    private static MediaType resolverContentType(String contentType) {
        // A missing or unparsable type, such as "pdf" without a slash, is sent as
        // application/octet-stream instead of failing the upload.
        if (contentType == null || contentType.isBlank()) return MediaType.APPLICATION_OCTET_STREAM;

        try {
            return MediaType.parseMediaType(contentType.trim());
        }
        catch (InvalidMediaTypeException exc) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

    private String baseDaEmpresa(Integer idEmpresa) {
        return getUrlBase(idEmpresa) + "/api/federacao/v1/" + getSiglaRemota(idEmpresa);
    }

    private <T> T executar(Integer idEmpresa, String actingUser, String url, ParameterizedTypeReference<T> tipo) {
        // HttpEntity::new gives a body-less entity that carries only the headers.
        return executarChamada(idEmpresa, actingUser, url, HttpMethod.GET, HttpEntity::new, tipo);
    }

    /**
     * Motor único das chamadas REST à origem (JSON e multipart, leitura e escrita): cabeçalhos com o token e o usuário
     * que opera, retry único em 401 após renovação do token, circuit breaker, cronometragem e tradução de erros.
     */
    private <T> T executarChamada(Integer idEmpresa, String actingUser, String url, HttpMethod metodo,
                                  Function<HttpHeaders, HttpEntity<?>> entidade,
                                  ParameterizedTypeReference<T> tipo) {
        // This is checked before the circuit, so a call without a user never reaches the origin or
        // changes its counters.
        if (actingUser == null || actingUser.isBlank())
            throw new BusinessException("Usuário responsável pela operação não identificado.");

        // Calls fail fast while the window is open. After it expires, calls go through with the
        // count one short of reopening.
        verificarCircuito(idEmpresa);

        long inicio = System.currentTimeMillis();

        try {
            // The entity is rebuilt from the headers on every attempt, so the repeat after a 401
            // carries the renewed token. The RestTemplate is looked up again on each attempt as
            // well, so a changed timeout is picked up. The URL comes encoded (toUriString), so it
            // goes as a URI: a URI template would encode it a second time.
            T corpo = comRenovacaoEm401(idEmpresa, headers ->
                restTemplateDe(idEmpresa).exchange(URI.create(url), metodo, entidade.apply(headers), tipo).getBody(), actingUser);

            // A success clears the count and the window, including after the half-open attempt.
            registrarSucesso(idEmpresa);

            LOG.debug("Federação: {} {} respondeu em {} ms.", metodo, url,
                System.currentTimeMillis() - inicio);

            return corpo;
        }
        catch (HttpStatusCodeException httpExc) {
            // apenas 5xx conta como falha para o circuito
            if (httpExc.getStatusCode().is5xxServerError()) registrarFalha(idEmpresa);
            else registrarSucesso(idEmpresa);

            // This is thrown from inside a catch block, so the later catches of this try never see
            // it and the failure is not counted twice. A 4xx has just cleared the failure count,
            // because the origin did answer.
            throw traduzirErroHttp(httpExc, url);
        }
        catch (ResourceAccessException acessoExc) {
            // A timeout, refused connection or DNS failure counts toward opening the circuit.
            registrarFalha(idEmpresa);

            LOG.error("Federação: falha de comunicação em {} {} após {} ms (empresa={}): {}", metodo, url,
                System.currentTimeMillis() - inicio, idEmpresa, acessoExc.getMessage());

            throw new FederacaoIndisponivelException(MSG_INDISPONIVEL, acessoExc);
        }
        catch (BusinessException | FederacaoIndisponivelException | FederacaoRegistroAlteradoException conhecida) {
            // Errors that are already classified pass through unchanged and are not counted again.
            // This includes the unavailability raised by autenticar, which has already registered
            // its own failure.
            throw conhecida;
        }
        catch (Exception exc) {
            // Anything else, such as a body that cannot be read as the expected type, counts as a
            // failure and reaches the caller as unavailability.
            registrarFalha(idEmpresa);

            LOG.error("Federação: erro inesperado em {} {} (empresa={}).", metodo, url, idEmpresa, exc);

            throw new FederacaoIndisponivelException(MSG_INDISPONIVEL, exc);
        }
    }

    /** Executa a chamada com o token corrente; em 401 renova o token uma única vez e repete. */
    private <T> T comRenovacaoEm401(Integer idEmpresa, Function<HttpHeaders, T> chamada, String actingUser) {
        try {
            return chamada.apply(montarHeaders(idEmpresa, actingUser, false));
        }
        catch (HttpClientErrorException httpExc) {
            // Only a 401 is retried, and only once. A second 401 escapes to executarChamada, which
            // treats it as an ordinary 4xx and turns it into a BusinessException.
            if (httpExc.getStatusCode() != HttpStatus.UNAUTHORIZED) throw httpExc;

            LOG.debug("Federação: 401 recebido, renovando token (empresa={}).", idEmpresa);

            // Forced renewal skips the cache check, so a new login at /auth always runs before the
            // repeat.
            return chamada.apply(montarHeaders(idEmpresa, actingUser, true));
        }
    }

    private HttpHeaders montarHeaders(Integer idEmpresa, String actingUser, boolean forcarRenovacao) {
        HttpHeaders headers = new HttpHeaders();

        // This may trigger a login when the cached token is missing, near expiry, or forced.
        headers.setBearerAuth(obterToken(idEmpresa, forcarRenovacao));
        // executarChamada has already rejected a null or blank user.
        headers.set(HEADER_ACTING_USER, actingUser.trim());
        // The Accept header covers both JSON and binary, so the same headers serve downloads and
        // exports.
        headers.setAccept(List.of(MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM));

        return headers;
    }

    /** Token vigente em cache ou recém-obtido. */
    private String obterToken(Integer idEmpresa, boolean forcarRenovacao) {
        TokenCache cache = tokenPorEmpresa.get(idEmpresa);

        // A cached token is reused only while its expiry is more than 5 minutes away. With the
        // 55-minute local validity, that is about 50 minutes after login.
        if (!forcarRenovacao && cache != null && cache.expiraEm().isAfter(Instant.now().plus(FOLGA_RENOVACAO_TOKEN)))
            return cache.token();

        // There is one lock per company, created on demand and kept. Logins for different
        // companies do not wait on each other.
        ReentrantLock lock = locksAutenticacao.computeIfAbsent(idEmpresa, chave -> new ReentrantLock());

        lock.lock();
        try {
            // outra thread pode ter renovado enquanto aguardávamos o lock
            TokenCache atual = tokenPorEmpresa.get(idEmpresa);

            if (!forcarRenovacao && atual != null && atual.expiraEm().isAfter(Instant.now().plus(FOLGA_RENOVACAO_TOKEN)))
                return atual.token();

            // The circuit is checked again under the lock. Threads that queued while the circuit
            // opened then fail fast instead of each calling /auth in turn.
            verificarCircuito(idEmpresa);

            return autenticar(idEmpresa);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Faz login em {@code /auth} com as credenciais configuradas na refList e guarda o token por empresa.
     *
     * <p>Um 4xx do {@code /auth} é credencial recusada; 5xx e falha de comunicação são indisponibilidade da origem.
     */
    private String autenticar(Integer idEmpresa) {
        String usuario = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_USUARIO_API);
        String senha = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.FEDERACAO_SENHA_API);

        // Blank values count as missing and stop the login before any network call.
        if (usuario == null || usuario.isBlank() || senha == null || senha.isBlank())
            throw new BusinessException("As credenciais de integração da concessão não estão configuradas.");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        String url = getUrlBase(idEmpresa) + "/api/federacao/v1/auth";

        try {
            ResponseEntity<TokenFederacaoDTO> resposta = restTemplateDe(idEmpresa).exchange(url, HttpMethod.POST,
                new HttpEntity<>(new CredenciaisFederacaoDTO(usuario.trim(), senha), headers), TokenFederacaoDTO.class);

            TokenFederacaoDTO corpo = resposta.getBody();

            // This BusinessException is not caught by the catches below. It reaches the caller as
            // an error without charging the circuit.
            if (corpo == null || corpo.token() == null || corpo.token().isBlank())
                throw new BusinessException("Não foi possível obter um token de autenticação válido.");

            // The expiry is set locally from TTL_TOKEN_LOCAL; no field of the /auth response is
            // used for it.
            Instant expiraEm = Instant.now().plus(TTL_TOKEN_LOCAL);

            tokenPorEmpresa.put(idEmpresa, new TokenCache(corpo.token(), expiraEm));

            LOG.info("Federação: autenticado na origem (empresa={}, siglas={}, escopos={}).",
                idEmpresa, corpo.siglas(), corpo.escopos());

            return corpo.token();
        }
        catch (HttpStatusCodeException httpExc) {
            if (httpExc.getStatusCode().is5xxServerError()) {
                // 5xx do /auth é a origem indisponível, não as credenciais
                registrarFalha(idEmpresa);

                LOG.error("Federação: /auth respondeu {} (empresa={}) — origem indisponível.", httpExc.getStatusCode(), idEmpresa);

                throw new FederacaoIndisponivelException(MSG_INDISPONIVEL, httpExc);
            }

            LOG.error("Federação: autenticação recusada pela origem (empresa={}, status={}).",
                idEmpresa, httpExc.getStatusCode());

            // Any status below 500, such as 400 or 404, is reported as refused credentials and
            // does not register a circuit failure.
            throw new BusinessException("Falha ao autenticar. Verifique o usuário e a senha configurados.");
        }
        catch (ResourceAccessException acessoExc) {
            // timeout, recusa de conexão e DNS: o servidor não respondeu — não houve conferência de credencial nenhuma
            registrarFalha(idEmpresa);

            throw new FederacaoIndisponivelException(MSG_INDISPONIVEL, acessoExc);
        }
    }

    /**
     * Traduz a resposta de erro da origem em exceção: 404/405 sem {@code codigo} no corpo indicam rota ausente na
     * origem; 409 é registro alterado; 5xx é indisponibilidade; os demais 4xx são recusa de negócio com a mensagem da
     * origem.
     */
    private RuntimeException traduzirErroHttp(HttpStatusCodeException httpExc, String url) {
        String mensagem = null;
        String codigo = null;

        try {
            // Empty or non-JSON bodies throw here and leave mensagem and codigo null, which the
            // rules below rely on.
            ErroFederadoDTO erro = objectMapper.readValue(httpExc.getResponseBodyAsByteArray(), ErroFederadoDTO.class);

            if (erro != null) {
                mensagem = erro.mensagem();
                codigo = erro.codigo();
            }
        }
        catch (Exception ignorado) {
            LOG.debug("Federação: resposta de erro sem corpo interpretável em {}.", url);
        }

        HttpStatusCode status = httpExc.getStatusCode();

        // A 404 or 405 without codigo is read as a route missing on the origin, not a missing
        // record. With a codigo, a 404 falls to the BusinessException below and a 405 to the
        // generic 4xx.
        if ((status == HttpStatus.NOT_FOUND || status == HttpStatus.METHOD_NOT_ALLOWED) && codigo == null) {
            LOG.warn("Federação: origem respondeu {} sem corpo de erro em {} — rota ausente na origem?", status, url);

            return new FederacaoRecursoAusenteException(mensagem != null
                ? mensagem
                : (status == HttpStatus.NOT_FOUND ? "Registro não encontrado." : "A operação foi recusada (" + status.value() + ")."));
        }

        if (status == HttpStatus.CONFLICT)
            return new FederacaoRegistroAlteradoException(mensagem != null
                ? mensagem
                : "O registro foi alterado na instalação de origem. Recarregue antes de gravar.");

        if (status.is5xxServerError()) {
            LOG.error("Federação: origem respondeu {} em {}.", status, url);

            // No cause is attached; the caller has already charged the circuit for this 5xx.
            return new FederacaoIndisponivelException(MSG_INDISPONIVEL);
        }

        // This is reached only when the 404 carried a codigo, that is, a business answer from the
        // origin.
        if (status == HttpStatus.NOT_FOUND)
            return new BusinessException(mensagem != null ? mensagem : "Registro não encontrado.");

        // demais 4xx: recusa de negócio, com a mensagem da origem
        LOG.warn("Federação: origem respondeu {} em {} — {}", status, url, mensagem);

        // This also covers a 401 that persisted after token renewal and a 405 that carried a
        // codigo.
        return new BusinessException(mensagem != null ? mensagem : "A operação foi recusada (" + status.value() + ").");
    }

    // ---------------------------------------------------------------- circuit breaker

    private void verificarCircuito(Integer idEmpresa) {
        Circuito circuito = circuitoPorEmpresa.get(idEmpresa);

        // With no entry or no window set, the circuit is closed.
        Instant abertoAte = circuito != null ? circuito.abertoAte : null;
        if (abertoAte == null) return;

        if (Instant.now().isBefore(abertoAte))
            throw new FederacaoIndisponivelException(MSG_INDISPONIVEL);

        // janela expirada: permite uma tentativa (half-open); o próximo acerto/erro redefine o estado
        circuito.abertoAte = null;
        // The count is set to 2 of 3, so one more failure reopens the circuit for another 60 s,
        // while a success clears it.
        circuito.falhas.set(FALHAS_PARA_ABRIR - 1);
    }

    private void registrarFalha(Integer idEmpresa) {
        Circuito circuito = circuitoPorEmpresa.computeIfAbsent(idEmpresa, chave -> new Circuito());

        // Every failure at or above the threshold pushes abertoAte forward, so the window runs 60
        // s from the latest failure.
        if (circuito.falhas.incrementAndGet() >= FALHAS_PARA_ABRIR) {
            Instant abertoAte = Instant.now().plus(JANELA_CIRCUITO_ABERTO);
            circuito.abertoAte = abertoAte;

            LOG.error("Federação: circuito aberto para a empresa {} até {} após {} falhas seguidas.",
                idEmpresa, LocalDateTime.ofInstant(abertoAte, ZoneId.systemDefault()), FALHAS_PARA_ABRIR);
        }
    }

    private void registrarSucesso(Integer idEmpresa) {
        // This creates no entry; a company with no recorded failure stays without one.
        Circuito circuito = circuitoPorEmpresa.get(idEmpresa);

        if (circuito != null) {
            circuito.falhas.set(0);
            circuito.abertoAte = null;
        }
    }

    // ---------------------------------------------------------------- utilitários

    private static void adicionar(UriComponentsBuilder uri, String nome, Object valor) {
        // Blank strings are dropped, but Boolean false and 0 are still sent, e.g.
        // somenteMinhas=false. The value goes as a URI variable, which toUriString encodes in full,
        // so a "+" reaches the origin as itself, not as a space.
        if (valor != null && !valor.toString().isBlank())
            uri.queryParam(nome, "{" + nome + "}").uriVariables(Map.of(nome, valor));
    }

    private static void adicionarLista(UriComponentsBuilder uri, String nome, List<?> valores) {
        // Each element becomes its own occurrence, e.g. areas=1&areas=2. A null or empty list
        // sends nothing.
        if (valores != null && !valores.isEmpty())
            uri.queryParam(nome, valores.toArray());
    }

}
