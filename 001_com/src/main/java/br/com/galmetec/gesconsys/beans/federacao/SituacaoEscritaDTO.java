package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo (JSON) de mudança de status. Admite reabertura e motivo opcional.
 *
 * @param versao        versão informada pelo consumidor
 * @param status        id do novo status
 * @param justificativa motivo da mudança (opcional; pode ser nulo)
 * @param reabrir       {@code true} para reabrir; nulo equivale a {@code false}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SituacaoEscritaDTO(
        Integer versao,
        Integer status,
        String justificativa,
        Boolean reabrir) {

    /**
     * Null-safe: a missing or null reabrir reads as false, so callers never unbox a null Boolean.
     */
    public boolean isReabrir() {
        return Boolean.TRUE.equals(reabrir);
    }
}
