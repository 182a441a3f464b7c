package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

/**
 * Andamento (histórico) de um registro federado; {@code resposta} traz a resposta, sem aninhamento adicional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record HistoricoFederadoDTO(
        Integer sequencia,
        Integer versao,
        LocalDateTime datHorHistorico,
        String descricao,
        String descricaoHtml,
        ItemComboDTO usuario,
        Character tipoAcesso,
        String tipoAnexo,
        Integer origem,
        AnexoFederadoDTO anexo,
        HistoricoFederadoDTO resposta,
        Integer seqHistoricoOrigem,
        Character indAnonimo) {
}
