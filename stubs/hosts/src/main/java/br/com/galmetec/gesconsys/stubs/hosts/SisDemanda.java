/*
 * Stand-in (not the real service) for SisDemanda's "API operação": GET /sisdemanda/Acidente/Consultar
 * ?dt_inicio=YYYY-MM-DD&dt_fim=YYYY-MM-DD answers, one line per highway, "rodovia,acidentes,vitimas"
 * for the accidents of resources/hosts/acidentes.csv that fall in that period.
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class SisDemanda {

    private final List<Map<String, String>> acidentes;

    SisDemanda(List<Map<String, String>> acidentes) {
        this.acidentes = acidentes;
    }

    void consultar(HttpExchange ex) throws Exception {
        Map<String, String> params = HostsStub.query(ex);
        LocalDate inicio;
        LocalDate fim;
        try {
            inicio = LocalDate.parse(params.getOrDefault("dt_inicio", ""));
            fim = LocalDate.parse(params.getOrDefault("dt_fim", ""));
        } catch (DateTimeParseException e) {
            HostsStub.send(ex, 400, Map.of("message", "dt_inicio e dt_fim obrigatórios (AAAA-MM-DD)"));
            return;
        }
        // rodovia → {acidentes, vítimas}
        Map<String, int[]> totais = new TreeMap<>();
        for (Map<String, String> acidente : acidentes) {
            LocalDate data = LocalDate.parse(acidente.get("data"));
            if (!data.isBefore(inicio) && !data.isAfter(fim)) {
                int[] total = totais.computeIfAbsent(acidente.get("rodovia"), r -> new int[2]);
                total[0]++;
                total[1] += Integer.parseInt(acidente.get("vitimas"));
            }
        }
        StringBuilder out = new StringBuilder();
        totais.forEach((rodovia, total) -> out.append(rodovia).append(',').append(total[0]).append(',').append(total[1]).append('\n'));
        HostsStub.sendRaw(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
