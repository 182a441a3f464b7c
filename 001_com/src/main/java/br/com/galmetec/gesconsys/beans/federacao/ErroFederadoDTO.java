package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo de erro devolvido pela origem: {@code codigo} de negócio (opcional) e mensagem ao usuário.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ErroFederadoDTO(
        String codigo,
        String mensagem) {
}
