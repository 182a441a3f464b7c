package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo (JSON) de inclusão de andamento. {@code tipoAcesso} nulo vale interno.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record HistoricoEscritaDTO(
        Integer sequencia,
        Integer versao,
        String descricao,
        String descricaoHtml,
        Character tipoAcesso,
        String tipoAnexo) {
}
