/*
 * Stand-in (not the real services) for IBGE's servicodados (localidades: states and the municipios of a
 * state; agregados: the PIB and population series by municipio) and for Nominatim's search, all answered
 * from resources/hosts/estados.csv and municipios.csv.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Ibge {

    /** Agregados variables and the municipios.csv column that holds each one, by year: pib_2021. */
    private static final Map<String, String[]> VARIAVEIS = Map.of(
            "37", new String[] {"pib", "Produto Interno Bruto a preços correntes", "Mil Reais"},
            "9324", new String[] {"populacao", "População residente estimada", "Pessoas"});

    private static final Pattern ESTADO_MUNICIPIOS = Pattern.compile(".*/localidades/estados/([^/]+)/municipios/?");
    private static final Pattern AGREGADO = Pattern.compile(".*/agregados/(\\d+)/periodos/([^/]+)/variaveis/(\\d+)/?");
    private static final Pattern N6 = Pattern.compile("N6\\[([^\\]]*)\\]");

    private final List<Map<String, String>> estados;
    private final List<Map<String, String>> municipios;

    Ibge(List<Map<String, String>> estados, List<Map<String, String>> municipios) {
        this.estados = estados;
        this.municipios = municipios;
    }

    /** GET .../localidades/estados and .../localidades/estados/{id or sigla}/municipios */
    void localidades(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.matches(".*/localidades/estados/?")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, String> uf : estados) {
                out.add(uf(uf));
            }
            HostsStub.send(ex, 200, out);
            return;
        }
        Matcher m = ESTADO_MUNICIPIOS.matcher(path);
        Map<String, String> uf = m.matches() ? estado(m.group(1)) : null;
        if (uf == null) {
            HostsStub.send(ex, 404, Map.of("message", "Localidade não encontrada: " + path));
            return;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> mun : municipios) {
            if (mun.get("uf").equals(uf.get("sigla"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", Integer.valueOf(mun.get("codigo")));
                row.put("nome", mun.get("nome"));
                // IBGE nests the state under microrregiao.mesorregiao.UF
                row.put("microrregiao", Map.of("mesorregiao", Map.of("UF", uf(uf))));
                out.add(row);
            }
        }
        HostsStub.send(ex, 200, out);
    }

    /** GET .../agregados/{agregado}/periodos/{anos separated by |}/variaveis/{variavel}?localidades=N6[codes] */
    void agregados(HttpExchange ex) throws Exception {
        Matcher m = AGREGADO.matcher(ex.getRequestURI().getPath());
        // The agregado number in the path is never checked, so variable 37 or 9324 answers under
        // any agregado, whereas IBGE serves a variable only within an aggregate that has it.
        String[] variavel = m.matches() ? VARIAVEIS.get(m.group(3)) : null;
        if (variavel == null) {
            HostsStub.send(ex, 404, Map.of("message", "Agregado ou variável desconhecidos"));
            return;
        }
        String[] anos = m.group(2).split("[|,]");
        for (String ano : anos) {
            if (!municipios.get(0).containsKey(variavel[0] + "_" + ano)) {
                HostsStub.send(ex, 400, Map.of("message", "Período " + ano + " indisponível para a variável " + m.group(3)));
                return;
            }
        }
        Matcher n6 = N6.matcher(HostsStub.query(ex).getOrDefault("localidades", ""));
        // Only N6 with listed codes is read, so N6[all] or another level gives no series here,
        // while IBGE accepts them.
        List<String> codigos = n6.find() ? List.of(n6.group(1).split(",")) : List.of();
        List<Map<String, Object>> series = new ArrayList<>();
        for (Map<String, String> mun : municipios) {
            if (!codigos.contains(mun.get("codigo"))) {
                continue;
            }
            Map<String, Object> serie = new LinkedHashMap<>();
            for (String ano : anos) {
                serie.put(ano, mun.get(variavel[0] + "_" + ano));
            }
            Map<String, Object> localidade = new LinkedHashMap<>();
            localidade.put("id", mun.get("codigo"));
            localidade.put("nivel", Map.of("id", "N6", "nome", "Município"));
            localidade.put("nome", mun.get("nome") + " - " + mun.get("uf"));
            series.add(Map.of("localidade", localidade, "serie", serie));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", m.group(3));
        out.put("variavel", variavel[1]);
        out.put("unidade", variavel[2]);
        out.put("resultados", List.of(Map.of("classificacoes", List.of(), "series", series)));
        HostsStub.send(ex, 200, List.of(out));
    }

    /** GET /search?q=nome[, UF or state][, Brasil]&format=json&limit=N: coordinates of the cities of that name. */
    void nominatim(HttpExchange ex) throws Exception {
        Map<String, String> params = HostsStub.query(ex);
        String[] parts = params.getOrDefault("q", "").split(",");
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        String nome = plain(parts[0]);
        Map<String, String> uf = null;
        for (int i = 1; i < parts.length; i++) {
            Map<String, String> found = estado(parts[i].trim());
            uf = found != null ? found : uf;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> mun : municipios) {
            // Only exact accent-free name matches are found, where Nominatim also returns partial
            // and other matches.
            if (out.size() < limit && plain(mun.get("nome")).equals(nome)
                    && (uf == null || uf.get("sigla").equals(mun.get("uf")))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("place_id", Long.valueOf(mun.get("codigo")));
                row.put("lat", mun.get("latitude"));
                row.put("lon", mun.get("longitude"));
                row.put("display_name", mun.get("nome") + ", " + estado(mun.get("uf")).get("nome") + ", Brasil");
                row.put("type", "city");
                out.add(row);
            }
        }
        HostsStub.send(ex, 200, out);
    }

    /** A state by its IBGE code, sigla or name; null when none matches. */
    private Map<String, String> estado(String key) {
        for (Map<String, String> uf : estados) {
            if (uf.get("id").equals(key) || uf.get("sigla").equalsIgnoreCase(key) || plain(uf.get("nome")).equals(plain(key))) {
                return uf;
            }
        }
        return null;
    }

    /**
     * The state object lacks the regiao that IBGE's localidades give each state.
     */
    private static Map<String, Object> uf(Map<String, String> uf) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Integer.valueOf(uf.get("id")));
        out.put("sigla", uf.get("sigla"));
        out.put("nome", uf.get("nome"));
        return out;
    }

    /** Lower case without accents, to compare names as Nominatim does. */
    private static String plain(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
