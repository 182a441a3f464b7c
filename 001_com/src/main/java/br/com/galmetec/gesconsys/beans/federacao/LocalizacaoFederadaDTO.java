package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * Localização (local, alça e coordenadas) de um registro federado.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LocalizacaoFederadaDTO(
        String local,
        String nomenclaturaAlca,
        BigDecimal latitudeInicial,
        BigDecimal latitudeFinal,
        BigDecimal longitudeInicial,
        BigDecimal longitudeFinal) {
}
