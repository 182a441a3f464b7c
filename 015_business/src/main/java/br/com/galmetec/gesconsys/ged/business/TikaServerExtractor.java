/*
 * Indexes GED attachments in the background by extracting their text and metadata with Apache
 * Tika. At startup it loads a company acronym-to-id map, a stop-word list, an HTTPS WebClient, a
 * JWT from the API and the filtered reference codes, in that order, and then schedules two jobs:
 * an hourly token refresh and a 30-second batch run. Each batch takes the attachments GedService
 * reports as unprocessed, finds each file under the company's general path, and stores metadata,
 * text and frequent words as JSON through GedService. It then tells the API about each saved
 * attachment with a POST. The shared processing list doubles as a busy flag between scheduled
 * runs, and tokenJwt is replaced by one task while the other reads it.
 */
package br.com.galmetec.gesconsys.ged.business;

import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoIdVO;
import br.com.galmetec.gesconsys.beans.ged.AnexoPK;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.ged.beans.TipoStatusGed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ResponseStatusException;

import reactor.netty.http.client.HttpClient;

@Component
@EnableScheduling
public class TikaServerExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(TikaServerExtractor.class);

    /**
     * Received through the constructor and used only by prepareCronjobs to register both jobs.
     */
    TaskScheduler scheduler;

    /**
     * Filled once in init from every company in empresasMap. Entries whose name TipoRefCode does
     * not recognise, or that look like passwords, are dropped, so getRefCodeByName only searches
     * what is left.
     */
    private List<RefCode> refCodes;
    /**
     * The batch currently being extracted; non-empty means a run is in progress, empty means the
     * next run may fetch a new batch.
     */
    private List<AnexoIdVO> processing;

    @Autowired
    private Environment env;

    /**
     * Replaced by refreshTokenTask every hour and read by updateMetadata as the bearer token on
     * each notification.
     */
    private String tokenJwt;

    private List<String> stopList;

    @Autowired
    private CoreService coreService;

    @Autowired
    private GedService gedService;

    /**
     * Maps each company acronym to its id. Its keys drive fillRefCodes; an acronym missing from
     * the map gives a null id in extractTikaContent.
     */
    private Map<String, Integer> empresasMap;

    private WebClient webClient;

    /**
     * The other dependencies are injected into fields after construction, so the setup that needs
     * env, coreService or gedService is in init, not here.
     */
    public TikaServerExtractor(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The order of steps is required: fillRefCodes iterates the keys of empresasMap, and
     * refreshToken posts through the webClient built by prepareWebClient. Any exception here,
     * including a failed /auth call, propagates and stops the bean from being created.
     */
    @PostConstruct
    public void init() throws SSLException {
        LOG.debug("Inicializando TikaExtractor...");

        //mapeia sigla da empresa para o seu id
        fillEmpresas();
        //preenche lista de StopList, usado para relação de conteúdos no Arquivo stoplist.txt
        fillStopList();

        //lista processamento...
        processing = new ArrayList<>();

        //preparando instância do WebClient, usado nas chamadas aos webservices
        prepareWebClient();

        //obtém o token JWT de autenticação
        tokenJwt = refreshToken();
        //alimenta lista com RefCode, tipos Path do Ged, Ldap...
        fillRefCodes(tokenJwt);

        //cria tarefas de controle do CronJob, processamento do GED e renovação de Token
        prepareCronjobs();
    }

    /**
     * Loads every company with findEmpresas(null, null); if two companies share an acronym, the
     * one read later overwrites the earlier in the map.
     */
    private void fillEmpresas() {
        empresasMap = new HashMap();
        List<Empresa> empresasData = coreService.findEmpresas(null, null);
        for (Empresa empresa : empresasData) {
            empresasMap.put(empresa.getSigla(), empresa.getId());
        }
    }

    /**
     * Reads stoplist.txt from the classpath one word per line; a missing resource leaves the list
     * empty, and an IOException is logged and keeps whatever lines were read before it.
     */
    private void fillStopList() {
        //carrega lista de exclusão de palavras irrelevantes StopList
        ArrayList<String> stopData = new ArrayList<>();
        try {
            InputStream stopFileStream = Empresa.class.getClassLoader().getResourceAsStream("stoplist.txt");
            if (stopFileStream != null) {
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stopFileStream))) {
                    // The loop reads until end of file; a blank line becomes an empty entry.
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stopData.add(line);
                    }
                    reader.close();
                }
                stopFileStream.close();
            }
        } catch (IOException ioExc) {
            LOG.error("IOExc", ioExc);
        }
        // Both branches store the trimmed line, so every entry is kept without surrounding
        // whitespace.
        stopList = new ArrayList<>();
        for (String stop : stopData) {
            String trimmed = stop.trim();
            if (!trimmed.equals(stop)) {
                stopList.add(trimmed);
            } else {
                stopList.add(stop);
            }
        }
    }

    /**
     * Both triggers use Spring's six-field cron with seconds; the first token was already fetched
     * in init, so the hourly job only renews it.
     */
    private void prepareCronjobs() {
        //a cada hora renova o token JWT
        scheduler.schedule(refreshTokenTask, new CronTrigger("0 0 * * * *"));
        //a cada 30 segundos tenta processar um lote de anexos que não foram indexados
        scheduler.schedule(processRepo, new CronTrigger("*/30 * * * * *"));
    }

    /**
     * A failure is logged and keeps the previous token; a null result from refreshToken replaces
     * the token with null.
     */
    Runnable refreshTokenTask = () -> {
        try {
            tokenJwt = refreshToken();
        } catch (Exception e) {
            LOG.error("exc", e);
        }
    };
    /**
     * Runs every 30 seconds. A non-empty processing list means a batch is still loaded, so the run
     * is skipped. The list is cleared when the whole batch finishes, by extractTikaContent when a
     * save fails, or when the run ends with an error.
     */
    Runnable processRepo = () -> {
        try {
            if (processing == null || processing.isEmpty()) {
                LOG.debug("Processando Repositório...");
                // Always asks for items not yet processed (reprocessar false). If none come back,
                // extractTikaContent returns false and the list stays empty, so the next run
                // queries again.
                processing = findAnexosProcessar(Boolean.FALSE);
                if (extractTikaContent())
                    processing.clear();
            } else {
                LOG.debug("Repositório em processamento, aguardando próxima janela..");
            }
        } catch (Exception e) {
            // A fresh list rather than clear(), so the run recovers even if the exception left
            // processing null.
            processing = new ArrayList<>();
            LOG.error("exc: {}", e);
        }
    };

    /**
     * Posts the scheduler user name and password from the environment to /auth and blocks for the
     * JSON reply. It returns the "token" field, or null when the reply lacks it; an error status
     * raised by block() reaches the caller.
     */
    public String refreshToken() {

        LOG.debug("executando refreshToken...");
        AuthLogin authPayload = new AuthLogin();
        authPayload.setUserName(env.getProperty("gescon.scheduler.user-name"));
        authPayload.setPassword(env.getProperty("gescon.scheduler.password"));

        WebClient.ResponseSpec response = webClient.post()
                .uri("/auth")
                .header("X-FROM-MICROSERVICE", "SCHEDULER")
                .bodyValue(authPayload)
                .retrieve();
        if (response != null) {
            Map authData = response.bodyToMono(Map.class).block();
            if (authData != null && authData.containsKey("token")) {
                return (String) authData.get("token");
            }
        }
        return null;
    }

    /**
     * Loads reference codes for each company acronym with no search text and keeps only those
     * TipoRefCode.fromString accepts and whose name, case-insensitively, contains neither
     * "password" nor "senha".
     */
    private void fillRefCodes(String tokenJwt) {
        refCodes = new ArrayList<>();
        String searchTxt = null;
        for (String empresa : empresasMap.keySet()) {
            List<RefCode> refCodesAll = coreService.findRefCodes(empresa, searchTxt);

            //filtra RefCodes restritos(Senha, Ldap e etc).
            for (RefCode refBase : refCodesAll) {
                try {
                    TipoRefCode tipoRef = TipoRefCode.fromString(refBase.getRefName());
                    if (!tipoRef.getRestrito()) {
                        LOG.debug("Usuario Admin, LIBERANDO informações Restritas...");
                    }
                } catch (IllegalArgumentException iaeExc) {
                    continue;
                }
                if (refBase.getRefName().toLowerCase().contains("password") || refBase.getRefName().toLowerCase().contains("senha")) {
                    continue;
                }
                refCodes.add(refBase);
            }
        }
    }

    /**
     * Matches by exact company: a null id matches only entries with no company, and a given id
     * matches only that company's entries, with no fallback to the shared ones. The first match in
     * list order wins. Example: id 3 with entries (null, PATH) and (3, PATH) returns the second
     * entry's value.
     */
    private String getRefCodeByName(Integer idEmpresa, TipoRefCode tipoRefCode) {
        for (RefCode refCode : refCodes) {
            if (idEmpresa == null && refCode.getIdEmpresa() != null) {
                continue;
            }
            if (idEmpresa != null) {
                if (refCode.getIdEmpresa() == null || !idEmpresa.equals(refCode.getIdEmpresa())) {
                    continue;
                }
                if (refCode.getRefName().equals(tipoRefCode.getRefName())) {
                    return refCode.getRefValue();
                }
            } else {
                if (refCode.getRefName().equals(tipoRefCode.getRefName())) {
                    return refCode.getRefValue();
                }
            }
        }
        return null;
    }

    private Anexo getAnexo(Integer idEmpresa, Integer idAnexo) {
        return gedService.getAnexoById(idEmpresa, idAnexo);
    }

    private AnexoConteudo getConteudo(Integer idEmpresa, Integer idAnexo) {
        return gedService.getAnexoConteudoById(idEmpresa, idAnexo);
    }

    /**
     * Returns the GedService list as is; docs.size() means a null result throws here, which
     * processRepo catches.
     */
    private List<AnexoIdVO> findAnexosProcessar(Boolean reprocessar) {
        LOG.debug("executando findAnexosProcessar({})...", reprocessar);
        LOG.debug("findProcessar (reprocessar={})...", reprocessar);
        List<AnexoIdVO> docs = gedService.findProcessar(reprocessar);
        LOG.debug("findProcessar.size={}", docs.size());
        return docs;
    }

    /**
     * Processes the whole processing batch in order and returns true only when every item was
     * saved. It returns false when the batch is empty, or when a save fails, after clearing the
     * list.
     */
    public Boolean extractTikaContent() {

        ArrayList<AnexoPK> result = new ArrayList<>();

        // Null properties are left out of the JSON, and empty beans serialize instead of throwing.
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // 100 * 1024 * 1024 = 104,857,600 bytes; larger attachments are not opened.
        Integer tam100Mb = 100 * 1024 * 1024;
        // Reused for every attachment and cleared before each fill; LinkedHashMap keeps Tika's
        // name order in the JSON.
        LinkedHashMap<String, String> metadataMap = new LinkedHashMap<>();

        boolean process = false;
        if (processing.isEmpty()) {
            LOG.debug("Não há anexos para processar, reprocessando itens com erro...");
            return false;
        }

        result.clear();
        Tika tika = new Tika();
        for (AnexoIdVO anxIte : processing) {
            Integer idEmpresa = empresasMap.get(anxIte.getEmpresa());
            Anexo anexo = getAnexo(idEmpresa, anxIte.getIdAnexo());

            AnexoConteudo conteudo = getConteudo(idEmpresa, anxIte.getIdAnexo());
            // With no stored content yet, a new record is keyed by the attachment's company and id
            // so updateMetadata can save it.
            if (conteudo == null) {
                conteudo = new AnexoConteudo();
                conteudo.getId().setIdEmpresa(anexo.getId().getIdEmpresa());
                conteudo.getId().setIdAnexo(anexo.getId().getIdAnexo());
                conteudo.setAnexo(anexo);
            }

            // Reset for every item; only the size and archive checks below turn it off.
            process = true;
            if (anexo.getTamanho().intValue() > tam100Mb.intValue()) {
                LOG.debug("anexo({}:{}) > 100MB, ignorando...", anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
                conteudo.setMetadata(null);
                anexo.setErroGed("Ignorado: Tamanho arquivo acima esperado.");
                // Counting example: a null count becomes 1 and the status is ERRO_PROCESSAMENTO. A
                // count of 1000 becomes 1001 and the status is NAO_ENCONTRADO.
                Integer errorCount = anexo.getNroErrosGed();
                if (errorCount == null) {
                    errorCount = 0;
                }
                anexo.setNroErrosGed(++errorCount);
                if (errorCount <= 1000) {
                    anexo.setStatusGed(TipoStatusGed.ERRO_PROCESSAMENTO.getCode());
                } else {
                    anexo.setStatusGed(TipoStatusGed.NAO_ENCONTRADO.getCode());
                }
                process = false;
            } else {
                //processa anexos diferentes de compactados(zip,rar,7z,tar...)
                if (anexo.getExtensao().equals("zip") || anexo.getExtensao().equals("rar") || anexo.getExtensao().equals("7z") || anexo.getExtensao().equals("tar")) {
                    LOG.debug("anexo({}:{}), compactado, ignorando...", anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
                    conteudo.setMetadata(null);
                    anexo.setErroGed("Ignorado: Arquivos compactados são ignorados.");
                    Integer errorCount = anexo.getNroErrosGed();
                    if (errorCount == null) {
                        errorCount = 0;
                    }
                    anexo.setNroErrosGed(++errorCount);
                    if (errorCount <= 1000) {
                        anexo.setStatusGed(TipoStatusGed.ERRO_PROCESSAMENTO.getCode());
                    } else {
                        anexo.setStatusGed(TipoStatusGed.NAO_ENCONTRADO.getCode());
                    }
                    process = false;
                }
            }

            //buscando os anexos salvos em disco, com processamento Tika instanciado
            if (process) {
                LOG.debug("Extraindo metadados, Anexo[ {} , {} ]", anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
                // The path is rebuilt from the company's INFRA_PATH_GERAL reference code, the
                // repository path and the uuid, so a file moved on disk is reported as not found.
                Path anexoPath = Paths.get(extractPathAnexo(anexo));
                if (Files.exists(anexoPath)) {
                    try (FileChannel fileChannel = FileChannel.open(anexoPath, StandardOpenOption.READ)) {
                        try (InputStream istream = Channels.newInputStream(fileChannel)) {
                            Metadata meta = new Metadata();
                            // parseToString detects the format itself and fills meta with the
                            // document's properties while returning the plain text.
                            String handler = tika.parseToString(istream, meta);
                            metadataMap.clear();
                            for (String name : meta.names()) {
                                metadataMap.put(name, meta.get(name));
                            }
                            conteudo.setMetadata(jsonMapper.writeValueAsString(metadataMap));
                            conteudo.setConteudo(handler.toString());
                            // Frequent words are computed from the text just stored; an empty text
                            // gives null, written as the JSON literal null.
                            conteudo.setTemas(jsonMapper.writeValueAsString(fillTemasMap(conteudo.getConteudo())));
                            anexo.setDatHorExtracao(LocalDateTime.now());
                            LOG.debug("Anexo [id:{}], conteudo.length={}", anexo.getId(), conteudo.getConteudo().length());
                            // Success needs no status change here; only the extraction time and
                            // content are set before the save below.
                            result.add(anexo.getId());
                        } catch (Exception psrExc) {
                            // A parse failure keeps the status as it was. The message is cut to
                            // 140 characters, prefixed with "Erro:", and the error count goes up
                            // by one.
                            conteudo.setMetadata(null);
                            String erroGed = psrExc.getMessage();
                            if (erroGed != null && erroGed.length() > 140) {
                                erroGed = erroGed.substring(0, 140);
                            }
                            anexo.setErroGed("Erro:" + erroGed);
                            Integer errorCount = anexo.getNroErrosGed();
                            if (errorCount == null) {
                                errorCount = 0;
                            }
                            anexo.setNroErrosGed(++errorCount);
                            LOG.error("Exception: {}", String.format("Erro Anexo: [%d:%d] - %s", anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), psrExc.toString()));
                        }
                    } catch (IOException ioExc) {
                        conteudo.setMetadata(null);
                        String erroGed = ioExc.getMessage();
                        if (erroGed != null && erroGed.length() > 140) {
                            erroGed = erroGed.substring(0, 140);
                        }
                        anexo.setErroGed("Erro:" + erroGed);
                        Integer errorCount = anexo.getNroErrosGed();
                        if (errorCount == null) {
                            errorCount = 0;
                        }
                        anexo.setNroErrosGed(++errorCount);
                        LOG.error("Exception: {}", String.format("Erro Anexo: [%d:%d] - %s", anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), ioExc.toString()));
                    }
                } else {
                    // A missing file is marked NAO_ENCONTRADO at once, with no error-count
                    // threshold.
                    conteudo.setMetadata(null);
                    anexo.setErroGed("Erro: Arquivo '" + anexoPath.getFileName() + "' não foi encontrado.");
                    Integer errorCount = anexo.getNroErrosGed();
                    if (errorCount == null) {
                        errorCount = 0;
                    }
                    anexo.setNroErrosGed(++errorCount);
                    anexo.setStatusGed(TipoStatusGed.NAO_ENCONTRADO.getCode());
                }
            }
            // Every attachment gets here, including oversized and compressed ones, so their
            // error status is saved too.
            try {
                updateMetadata(anxIte.getEmpresa(), conteudo);
            } catch (Exception exc) {
                //interrompe aqui...
                processing.clear();
                return false;
            }
        }
        return true;
    }

    /**
     * Counts words longer than three characters that are not stop words, matching
     * case-insensitively but reporting each word as first written.
     */
    private Map<String, Integer> fillTemasMap(String conteudo) {
        HashMap<String, Integer> temasMap = new HashMap<>();
        HashMap<String, String> temaOrig = new HashMap<>();
        if (conteudo == null || conteudo.isEmpty()) {
            return null;
        }

        int qtdMax = 0;
        //split em spaços
        String temasTags[] = conteudo.trim().split("\\s+");
        for (String itemTema : temasTags) {
            String temaTxt = itemTema.trim().toLowerCase();
            //verifica se é stop-word
            if (temaTxt.isEmpty() || stopList.contains(temaTxt) || temaTxt.length() <= 3) {
                continue;
            }
            // Only the first spelling is kept, so "Contrato" followed by "CONTRATO" is reported as
            // "Contrato".
            if (!temaOrig.containsKey(temaTxt)) {
                temaOrig.put(temaTxt, itemTema.trim());
            }
            Integer tema = temasMap.get(temaTxt);
            if (tema == null) {
                tema = 0;
            }
            tema++;
            if (tema > qtdMax) {
                qtdMax = tema;
            }
            temasMap.put(temaTxt, tema);
        }
        // Example: "Contrato contrato CONTRATO prazo prazo anexo" counts contrato 3, prazo 2 and
        // anexo 1, so qtdMax is 3 and the result is {Contrato=3, prazo=2}; anexo is dropped.
        if (qtdMax > 2) {
            HashMap<String, Integer> destMap = new HashMap<>();
            //regra: se houver somente um item, não há relevância, entao não será mostrado
            for (String temaKey : temasMap.keySet()) {
                Integer temaQtd = temasMap.get(temaKey);
                if (temaQtd >= 2) {
                    destMap.put(temaOrig.get(temaKey), temaQtd);
                }
            }
            //por fim, ordena por numero de ocorrencia
            return destMap.entrySet()
                    .stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toMap(Map.Entry::getKey,
                            Map.Entry::getValue,
                            (e1, e2) -> e1,
                            LinkedHashMap::new));
        } else {
            //regra: nenhum tema ocorre mais de duas vezes, entao retorna até 10 itens, sem ordenação
            HashMap<String, Integer> destMap = new HashMap<>();
            // Here every word is kept, including those seen once, and the cut at 10 follows
            // HashMap iteration order. For example, "prazo prazo anexo" returns both words.
            for (String temaKey : temasMap.keySet()) {
                Integer temaQtd = temasMap.get(temaKey);
                destMap.put(temaOrig.get(temaKey), temaQtd);
                if (destMap.size() >= 10) {
                    break;
                }
            }
            return destMap;
        }
    }

    /**
     * Joins the base path, each "/"-separated part of repoPath with the platform separator, then
     * uuid.extension. Example: base /dados, repoPath contratos/rh, uuid abc and pdf give
     * /dados/contratos/rh/abc.pdf on Unix.
     */
    private String extractPathAnexo(Anexo anexo) {
        String resourcePath = getRefCodeByName(anexo.getId().getIdEmpresa(), TipoRefCode.INFRA_PATH_GERAL);
        StringBuilder outPath = new StringBuilder();
        outPath.append(resourcePath);
        if (anexo.getRepoPath() != null) {
            String pathValues[] = anexo.getRepoPath().split("/");
            for (String pathVal : pathValues) {
                if (outPath.length() > 0) {
                    outPath.append(File.separator);
                }
                outPath.append(pathVal);
            }
        }
        if (outPath.length() > 0) {
            outPath.append(File.separator);
        }
        if (anexo.getUuid() != null) {
            outPath.append(anexo.getUuid()).append(".").append(anexo.getExtensao());
        }

        return outPath.toString();
    }

    /**
     * Saves the content through GedService, then posts to /ged/{acronym}/{idAnexo} with the
     * current token and blocks for the reply. A failure in either step becomes a BAD_REQUEST
     * ResponseStatusException, which extractTikaContent catches to stop the batch.
     */
    private void updateMetadata(String empresa, AnexoConteudo conteudo) {
        try {
            gedService.updateMetadata(conteudo, Boolean.FALSE);
            webClient.post()
                    .uri(String.format("/ged/%s/%d", empresa, conteudo.getId().getIdAnexo()))
                    .headers(h -> h.setBearerAuth(tokenJwt))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
        } catch (Exception exc) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro atualizando GED, conteúdo incorreto ou inválido.");
        }
    }

    /**
     * Uses Netty's default client TLS settings and the gescon.server.api-url base URL, against
     * which the relative /auth and /ged URIs are resolved.
     */
    private void prepareWebClient() throws SSLException {
        SslContext sslContext = SslContextBuilder
                .forClient()
                .build();

        HttpClient httpClient = HttpClient.create()
                .secure(t -> t.sslContext(sslContext));
        webClient = WebClient.builder()
                .baseUrl(env.getProperty("gescon.server.api-url"))
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .build();
    }

}
