package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Opção fixa de combo (valor e rótulo), como sentido e faixa.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OpcaoDTO(
        String valor,
        String descricao) {
}
