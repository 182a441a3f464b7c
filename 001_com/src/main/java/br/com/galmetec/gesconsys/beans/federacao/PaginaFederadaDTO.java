package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Página de resultado de uma listagem federada: conteúdo, página (base zero), tamanho e total de registros.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaginaFederadaDTO<T>(
        List<T> conteudo,
        int pagina,
        int tamanho,
        long total) {

    /** Conteúdo nulo vira lista vazia. */
    public PaginaFederadaDTO {
        if (conteudo == null) {
            conteudo = List.of();
        }
    }

    /** Página vazia (primeira página, total zero) do tamanho pedido. */
    public static <T> PaginaFederadaDTO<T> vazia(int tamanho) {
        return new PaginaFederadaDTO<>(List.of(), 0, tamanho, 0L);
    }
}
