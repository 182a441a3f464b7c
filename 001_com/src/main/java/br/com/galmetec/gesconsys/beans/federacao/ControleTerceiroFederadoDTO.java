package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Lote de arquivos encaminhado a terceiros, com a entrega e a aprovação.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ControleTerceiroFederadoDTO(
        Integer sequencia,
        LocalDateTime datHorEnvio,
        List<ItemComboDTO> usuarios,
        List<AnexoFederadoDTO> anexos,
        LocalDate datPrevisaoEntrega,
        String status,
        String observacaoEntrega,
        LocalDateTime datHorEntrega,
        List<AnexoFederadoDTO> anexosEntrega,
        LocalDateTime datHorAprovacaoReprovacao,
        ItemComboDTO aprovador) {
}
