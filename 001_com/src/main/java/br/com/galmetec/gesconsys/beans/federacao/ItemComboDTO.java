package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Item genérico de combo (id e descrição) trocado com a federação.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ItemComboDTO(
        Integer id,
        String descricao) {
}
