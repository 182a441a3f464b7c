package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo (JSON) de resposta a um andamento ({@code sequencia}); {@code tipoResposta} é o tipo de acesso.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RespostaEscritaDTO(
        Integer sequencia,
        Integer versao,
        Character tipoResposta,
        String resposta,
        String respostaHtml,
        String tipoAnexo) {
}
