package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.List;

/**
 * Corpo (JSON) de inserção/edição de "encaminhar para terceiro".
 *
 * @param sequencia         sequência do encaminhamento
 * @param idsUsuarios       usuários designados (nulo vira lista vazia)
 * @param idsAnexos         anexos do encaminhamento (nulo vira lista vazia)
 * @param datPrevisaoEntrega previsão de resposta (opcional)
 * @param observacao        observação (opcional)
 * @param aprovar           se {@code true}, aprova o encaminhamento
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TerceiroEscritaDTO(
        Integer sequencia,
        List<Integer> idsUsuarios,
        List<Integer> idsAnexos,
        LocalDate datPrevisaoEntrega,
        String observacao,
        Boolean aprovar) {

    /**
     * Compact constructor swaps null lists for empty immutable ones, so callers can iterate
     * without null checks but cannot add to them.
     */
    public TerceiroEscritaDTO {
        if (idsUsuarios == null) {
            idsUsuarios = List.of();
        }
        if (idsAnexos == null) {
            idsAnexos = List.of();
        }
    }

    /**
     * A null aprovar counts as not approving.
     */
    public boolean isAprovar() {
        return Boolean.TRUE.equals(aprovar);
    }
}
