package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * Cidade de um trecho da empresa, com o intervalo de km e o rótulo do combo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CidadeFederadaDTO(
        Integer idTrechoCidade,
        Integer idCidade,
        String descricao,
        Integer idTrecho,
        String descricaoTrecho,
        Integer idRodovia,
        BigDecimal kmInicial,
        BigDecimal kmFinal,
        String rotulo) {
}
