package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

/**
 * Metadados de um anexo na origem; o conteúdo é baixado pelo {@code uuid}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AnexoFederadoDTO(
        Integer sequencia,
        Integer idAnexo,
        String uuid,
        String nome,
        String extensao,
        Integer tamanho,
        String tipoAnexo,
        LocalDateTime datHorCadastro,
        ItemComboDTO usuario) {
}
