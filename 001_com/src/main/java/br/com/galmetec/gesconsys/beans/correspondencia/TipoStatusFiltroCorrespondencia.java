/*
 * Approval-status options for a filter, each with an "A:" text code whose number matches
 * TipoAprovacaoCorrespondencia, plus "A:-1" for approval not yet begun; text resolves to a
 * constant as an Optional, strictly for JSON, or as null.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;

@Getter
public enum TipoStatusFiltroCorrespondencia {

    NAO_INICIADA("A:-1", "Não Iniciada"),
    AGUARDANDO_MINUTA("A:0", "Aguardando Minuta"),
    MINUTA_INCLUIDA("A:1", "Minuta Incluída"),
    AGUARDANDO_APROVACAO("A:2", "Aguardando Aprovação"),
    AGUARDANDO_PROTOCOLO("A:3", "Aguardando Protocolo");

    private String code;
    private String name;


    private TipoStatusFiltroCorrespondencia(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Matching ignores case, so "a:2" yields AGUARDANDO_APROVACAO; null or unknown text gives an
     * empty Optional.
     */
    public static Optional<TipoStatusFiltroCorrespondencia> fromString(String code) {
        return Arrays.stream(TipoStatusFiltroCorrespondencia.values())
                .filter(t -> t.code.equalsIgnoreCase(code))
                .findFirst();
    }

    /**
     * Jackson calls this to build the constant from a JSON string; an unknown value throws
     * IllegalArgumentException naming it.
     */
    @JsonCreator
    public static TipoStatusFiltroCorrespondencia fromValue(String value) {
        return fromString(value)
                .orElseThrow(() -> new IllegalArgumentException("Status inválido: " + value));
    }

    public static TipoStatusFiltroCorrespondencia fromStringOrNull(String code) {
        return TipoStatusFiltroCorrespondencia.fromString(code).orElse(null);
    }
}
