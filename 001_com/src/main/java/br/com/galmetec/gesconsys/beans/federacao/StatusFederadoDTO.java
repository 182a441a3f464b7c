/*
 * Record holding a normalized status with a deadline and a numeric comment flag; unknown JSON keys
 * are ignored when it is read.
 */
package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Status/Tramitação normalizado para a federação.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StatusFederadoDTO(
        Integer id,
        String descricao,
        Character status,
        Integer prazo,
        Integer permitirComentario) {

    /**
     * Only the value 1 allows comments; null, 0 or any other number yields false.
     */
    public boolean isPermiteComentario() {
        // The null test comes first because comparing a null Integer with 1 would unbox it and
        // throw NullPointerException.
        return permitirComentario != null && permitirComentario == 1;
    }
}
