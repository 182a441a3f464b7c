/*
 * Copies a Visao's code and name into a response record; from expects a non-null Visao.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.correspondencia.Visao;

public record VisaoResponseDTO(String code, String name) {

    public static VisaoResponseDTO from(Visao visao) {
        return new VisaoResponseDTO(visao.getCode(), visao.getName());
    }
}
