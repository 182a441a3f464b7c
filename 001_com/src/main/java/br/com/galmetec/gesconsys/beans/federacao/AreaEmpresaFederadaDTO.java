package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Área da empresa com o responsável e o substituto, para os combos de responsável.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AreaEmpresaFederadaDTO(
        Integer id,
        String descricao,
        ItemComboDTO responsavel,
        ItemComboDTO substituto) {
}
