package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Tipo de despacho normalizado para a federação.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TipoFederadoDTO(
        Integer id,
        String descricao,
        Integer idObjetivo,
        String classificacao) {
}
