/*
 * Builds a list of Cidade objects for one Brazilian state by first fetching its municipalities
 * from the IBGE localities API and then geocoding each one against a Nominatim search endpoint.
 * The public entry point runs the IBGE lookup, which fills name and UF and sets both coordinates
 * to zero. It then hands that same list to the coordinate loop, which overwrites the zeros in
 * place when a lookup succeeds. Both stages share one RestTemplate and one JsonMapper held as
 * fields. Errors inside these methods are logged and caught rather than thrown, so callers get an
 * empty or partly geocoded list instead of an exception.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.geral.Cidade;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Component
public class ImportacaoCidadeHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ImportacaoCidadeHelper.class);
    /**
     * Shared by the IBGE and Nominatim calls; built here with default settings rather than
     * injected.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final JsonMapper objectMapper = JsonMapper.builder().build();

    /** Base address of the IBGE localities service. */
    @Value("${gescon.ibge.url:https://servicodados.ibge.gov.br}")
    private String ibgeUrl;

    /** Base address of the Nominatim geocoding service. */
    @Value("${gescon.nominatim.url:https://nominatim.openstreetmap.org}")
    private String nominatimUrl;

    /**
     * Returns the municipalities of the given state abbreviation, matched ignoring case, with
     * coordinates filled where Nominatim found them and zero otherwise. An unknown or null state
     * yields an empty list. The result is never null, because every path returns a list created
     * here or by the IBGE lookup.
     */
    public List<Cidade> buscarCidadesPorEstado(String estado) {
        LOG.info("Buscando cidades para o estado: {}", estado);
        List<Cidade> cidades = new ArrayList<>();

        try {
            // Primeiro busca as cidades pelo IBGE
            cidades = buscarCidadesComIBGE(estado);

            // An unknown state and an IBGE failure both produce an empty list, so geocoding is
            // skipped and the warning below covers those cases too.
            if (!cidades.isEmpty()) {
                LOG.info("Encontradas {} cidades pelo IBGE, buscando coordenadas pelo Nominatim...", cidades.size());

                // Depois busca as coordenadas no Nominatim
                buscarCoordenadasParaCidades(cidades, estado);
            } else {
                LOG.warn("Nenhuma cidade encontrada pelo IBGE para o estado: {}", estado);
            }

            LOG.info("Total de cidades encontradas para {}: {}", estado, cidades.size());

        } catch (Exception e) {
            LOG.error("Erro ao buscar cidades para o estado {}", estado, e);
        }

        return cidades;
    }

    /**
     * Fetches all municipalities of the state in one request and keeps only entries whose nested
     * microrregiao.mesorregiao.UF.sigla equals the requested abbreviation ignoring case. Entries
     * missing any level of that path are dropped.
     */
    private List<Cidade> buscarCidadesComIBGE(String estado) {
        List<Cidade> cidades = new ArrayList<>();

        try {
            String codigoEstado = getCodigoEstadoIBGE(estado);
            // An abbreviation outside the 27 mapped keys returns an empty list without making any
            // HTTP call.
            if (codigoEstado == null) {
                LOG.warn("Código do estado {} não encontrado no mapeamento IBGE", estado);
                return cidades;
            }

            String url = String.format("%s/api/v1/localidades/estados/%s/municipios", ibgeUrl, codigoEstado);
            LOG.debug("Fazendo requisição para IBGE: {}", url);

            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent", "Gesconsys/1.0");
            HttpEntity<String> entity = new HttpEntity<>(headers);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            // Only a 2xx reply with a body is parsed; a JSON root that is not an array yields no
            // cities.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                JsonNode root = objectMapper.readTree(response.getBody());

                if (root.isArray()) {
                    for (JsonNode municipio : root) {
                        // Each municipality is parsed in its own try, so one malformed entry is
                        // logged at debug level and skipped instead of ending the loop.
                        try {
                            String nome = municipio.get("nome") != null ? municipio.get("nome").asString() : null;
                            JsonNode microrregiao = municipio.get("microrregiao");
                            JsonNode mesorregiao = microrregiao != null ? microrregiao.get("mesorregiao") : null;
                            JsonNode uf = mesorregiao != null ? mesorregiao.get("UF") : null;

                            if (nome != null && uf != null) {
                                String ufSigla = uf.get("sigla") != null ? uf.get("sigla").asString() : null;
                                if (estado.equalsIgnoreCase(ufSigla)) {
                                    Cidade cidade = new Cidade();
                                    cidade.setDescricao(nome);
                                    cidade.setUf(ufSigla);
                                    // Zero means no coordinates yet. The geocoding stage replaces
                                    // both values only when Nominatim returns a result, so cities
                                    // it cannot find keep zeros.
                                    cidade.setLatitude(BigDecimal.ZERO);
                                    cidade.setLongitude(BigDecimal.ZERO);
                                    cidades.add(cidade);
                                }
                            }
                        } catch (Exception e) {
                            LOG.debug("Erro ao processar município do IBGE: {}", e.getMessage());
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOG.error("Erro ao buscar cidades com IBGE para o estado {}", estado, e);
        }

        return cidades;
    }

    /**
     * Uppercases the abbreviation first so "rj" and "RJ" both match, then returns the numeric code
     * used in the IBGE URL path, or null for unknown keys. The map is rebuilt on every call.
     */
    private String getCodigoEstadoIBGE(String uf) {
        Map<String, String> mapeamento = new HashMap<>();
        mapeamento.put("AC", "12");
        mapeamento.put("AL", "27");
        mapeamento.put("AM", "13");
        mapeamento.put("AP", "16");
        mapeamento.put("BA", "29");
        mapeamento.put("CE", "23");
        mapeamento.put("DF", "53");
        mapeamento.put("ES", "32");
        mapeamento.put("GO", "52");
        mapeamento.put("MA", "21");
        mapeamento.put("MG", "31");
        mapeamento.put("MS", "50");
        mapeamento.put("MT", "51");
        mapeamento.put("PA", "15");
        mapeamento.put("PB", "25");
        mapeamento.put("PE", "26");
        mapeamento.put("PI", "22");
        mapeamento.put("PR", "41");
        mapeamento.put("RJ", "33");
        mapeamento.put("RN", "24");
        mapeamento.put("RO", "11");
        mapeamento.put("RR", "14");
        mapeamento.put("RS", "43");
        mapeamento.put("SC", "42");
        mapeamento.put("SE", "28");
        mapeamento.put("SP", "35");
        mapeamento.put("TO", "17");

        return mapeamento.get(uf.toUpperCase());
    }

    private void buscarCoordenadasParaCidades(List<Cidade> cidades, String estado) {
        int cidadesComCoordenadas = 0;

        LOG.info("Buscando coordenadas para {} cidades do estado {}", cidades.size(), estado);

        // Iterates by index so the progress log can report position: it writes at i = 0, 10, 20,
        // shown as 1/n, 11/n, 21/n.
        for (int i = 0; i < cidades.size(); i++) {
            Cidade cidade = cidades.get(i);

            try {
                if (i % 10 == 0) {
                    LOG.info("Processando cidade {}/{}: '{}'", i + 1, cidades.size(), cidade.getDescricao());
                }

                // Null means all three queries missed or failed, and the city keeps its zero
                // coordinates.
                BigDecimal[] coordenadas = buscarCoordenadasCidadeNominatim(cidade.getDescricao(), estado);

                if (coordenadas != null) {
                    cidade.setLatitude(coordenadas[0]);
                    cidade.setLongitude(coordenadas[1]);
                    cidadesComCoordenadas++;

                    // Counts successes, not positions: this line is written when the tenth,
                    // twentieth and later cities gain coordinates, whatever their index.
                    if (cidadesComCoordenadas % 10 == 0) {
                        LOG.info("✅ Coordenadas encontradas para {}/{} cidades processadas", cidadesComCoordenadas, i + 1);
                    }
                }

                // Runs after each city whether or not coordinates were found. This adds 150 ms per
                // city on top of the 50 ms pauses inside the per-city lookup.
                Thread.sleep(150); // 150ms entre requisições

            } catch (Exception e) {
                LOG.debug("Erro ao buscar coordenadas para cidade {}: {}", cidade.getDescricao(), e.getMessage());
            }
        }

        LOG.info("Busca de coordenadas concluída: {}/{} cidades com coordenadas encontradas", cidadesComCoordenadas, cidades.size());
    }

    /**
     * Tries progressively looser queries and returns the first result's lat and lon as a
     * two-element array [latitude, longitude]. For city "Campinas" in "SP" the order is "Campinas,
     * SP, Brasil", then "Campinas, SP", then "Campinas, Brasil". Only the first hit is read
     * because the URL asks for limit=1.
     */
    private BigDecimal[] buscarCoordenadasCidadeNominatim(String nomeCidade, String estado) {
        try {
            // Múltiplas tentativas de query
            String[] queries = {
                    String.format("%s, %s, Brasil", nomeCidade, estado),
                    String.format("%s, %s", nomeCidade, estado),
                    String.format("%s, Brasil", nomeCidade)
            };

            for (String query : queries) {
                // URLEncoder form-encodes the query, so spaces become '+'. URI.create is used
                // below so RestTemplate sends this already-encoded string as is and does not
                // encode it a second time.
                String url = String.format("%s/search?q=%s&format=json&limit=1&addressdetails=1&featuretype=city", nominatimUrl,
                        URLEncoder.encode(query, "UTF-8"));

                LOG.debug("Tentando buscar coordenadas para '{}' com query: {}", nomeCidade, query);

                HttpHeaders headers = new HttpHeaders();
                headers.set("User-Agent", "Gesconsys/1.0");
                HttpEntity<String> entity = new HttpEntity<>(headers);

                ResponseEntity<String> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, String.class);

                if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                    JsonNode root = objectMapper.readTree(response.getBody());

                    // An empty array means this query found nothing, so the loop moves on to the
                    // next, looser query after the short pause.
                    if (root.isArray() && root.size() > 0) {
                        JsonNode item = root.get(0);
                        String lat = item.get("lat") != null ? item.get("lat").asString() : null;
                        String lon = item.get("lon") != null ? item.get("lon").asString() : null;

                        if (lat != null && lon != null) {
                            LOG.debug("Coordenadas encontradas para '{}': lat={}, lon={}", nomeCidade, lat, lon);
                            // BigDecimal keeps the decimal text exactly as Nominatim returned it;
                            // a non-numeric value throws and is handled by the catch below.
                            return new BigDecimal[]{
                                    new BigDecimal(lat),
                                    new BigDecimal(lon)
                            };
                        }
                    }
                }

                // Pequena pausa entre tentativas
                Thread.sleep(50);
            }

            LOG.debug("Nenhuma coordenada encontrada para '{}' após tentar {} queries", nomeCidade, queries.length);

        } catch (Exception e) {
            // Any exception, from one request or from parsing, abandons the remaining queries for
            // this city and returns null.
            LOG.debug("Erro ao buscar coordenadas para {} no Nominatim: {}", nomeCidade, e.getMessage());
        }

        return null;
    }

    // Método auxiliar para limpar nomes de cidade
    private String limparNomeCidade(String nomeCompleto) {
        if (nomeCompleto == null) return null;

        // Keeps only the text before the first comma, or the whole string when there is none, and
        // then strips every run of digits. For example, "Rio Branco 2, AC" becomes "Rio Branco 2",
        // then "Rio Branco ", then "Rio Branco" after the final trim.
        String[] partes = nomeCompleto.split(",");
        String nomeCidade = partes[0].trim();

        // Remover números
        nomeCidade = nomeCidade.replaceAll("\\d+", "").trim();

        return nomeCidade;
    }
}
