package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Responsável designado em um registro federado.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ResponsavelFederadoDTO(
        Integer sequencia,
        Integer versao,
        Integer ordem,
        ItemComboDTO area,
        ItemComboDTO responsavel,
        Integer prazo,
        String observacao) {
}
