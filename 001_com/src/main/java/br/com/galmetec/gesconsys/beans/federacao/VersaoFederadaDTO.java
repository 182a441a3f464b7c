package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

/**
 * Entrada da trilha de versões de um protocolo federado; o {@code handle}
 * identifica a versão.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VersaoFederadaDTO(
        String handle,
        Integer versao,
        String nroProtocolo,
        String titulo,
        LocalDateTime datHorAlteracao,
        Boolean atual) {
}
