package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

/**
 * Entrada do log de alterações de um registro federado.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LogFederadoDTO(
        Integer sequencia,
        LocalDateTime datHorHistorico,
        String descricao,
        String descricaoComplementar,
        ItemComboDTO usuario) {
}
