package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Matriz GUT (gravidade, urgência, tendência) e inovação de um registro federado.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MatrizGutFederadaDTO(
        Integer gravidade,
        Integer urgencia,
        Integer tendencia,
        Integer inovacao) {
}
