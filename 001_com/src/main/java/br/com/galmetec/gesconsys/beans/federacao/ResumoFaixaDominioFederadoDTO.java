/*
 * Carries the federated dashboard summary as an immutable record that Jackson fills from JSON,
 * ignoring unknown properties. The compact constructor swaps absent collections for empty ones, so
 * readers never meet null lists or maps.
 */
package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Resumo do dashboard federado: situações, agrupamentos, receitas e dados do gráfico por status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ResumoFaixaDominioFederadoDTO(
        List<String> situacoes,
        List<ResumoItemFederadoDTO> resumoPorTipo,
        List<ResumoItemFederadoDTO> resumoPorRodovia,
        double receitaTotal,
        double receitaPaga,
        double receitaPendente,
        Map<String, Integer> dadosGrafico) {

    /** Coleções nulas viram vazias. */
    public ResumoFaixaDominioFederadoDTO {
        // When the JSON omits one of these properties, Jackson passes null into this constructor.
        // Each such collection becomes an empty immutable one, so callers can iterate without null
        // checks.
        if (situacoes == null) {
            situacoes = List.of();
        }
        if (resumoPorTipo == null) {
            resumoPorTipo = List.of();
        }
        if (resumoPorRodovia == null) {
            resumoPorRodovia = List.of();
        }
        if (dadosGrafico == null) {
            dadosGrafico = Map.of();
        }
    }

    /** Resumo sem registros. */
    public static ResumoFaixaDominioFederadoDTO vazio() {
        return new ResumoFaixaDominioFederadoDTO(List.of(), List.of(), List.of(), 0.0, 0.0, 0.0, Map.of());
    }
}
