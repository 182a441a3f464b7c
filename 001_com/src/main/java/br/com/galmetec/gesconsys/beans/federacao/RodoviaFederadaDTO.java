package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Rodovia normalizada para a federação (trechos por rodovia).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RodoviaFederadaDTO(
        Integer idTrecho,
        String descricaoTrecho,
        Integer idRodovia,
        String descricaoRodovia,
        String rotulo) {
}
