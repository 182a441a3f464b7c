package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo (JSON) de inclusão/atualização de responsável. {@code ordem} nula vale 1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ResponsavelEscritaDTO(
        Integer sequencia,
        Integer versao,
        Integer ordem,
        Integer idArea,
        Integer idResponsavel,
        Integer prazo,
        String observacao) {
}
