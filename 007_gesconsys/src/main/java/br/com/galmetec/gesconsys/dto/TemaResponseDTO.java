/*
 * Response record of a theme, copying its id, company, description and parent theme id unchanged.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.shared.Tema;

public record TemaResponseDTO(Integer id, Integer idEmpresa, String descricao, Integer idTemaPai) {

    /**
     * tema must not be null.
     */
    public static TemaResponseDTO from(Tema tema) {
        return new TemaResponseDTO(tema.getId(), tema.getIdEmpresa(), tema.getDescricao(), tema.getIdTemaPai());
    }
}
