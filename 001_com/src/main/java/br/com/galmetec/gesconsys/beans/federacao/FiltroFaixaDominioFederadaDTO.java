package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.List;

/**
 * Critérios da listagem federada. Listas nulas ou vazias não filtram; {@code pagina} começa em zero.
 * {@code demandaPublica} só vale para a listagem de demandas.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FiltroFaixaDominioFederadaDTO(
        String pesquisa,
        List<Integer> areas,
        List<Integer> objetivos,
        List<Integer> tipos,
        List<Integer> status,
        List<Integer> cidades,
        List<Integer> rodovias,
        Integer trecho,
        LocalDate datInicial,
        LocalDate datFinal,
        @JsonProperty("somenteMinhas") Boolean somenteMinhas,
        Integer pagina,
        Integer tamanho,
        String ordenarPor,
        @JsonProperty("descendente") Boolean descendente,
        Integer demandaPublica) {

    /** Tamanho de página usado quando não informado (ou não positivo). */
    public static final int TAMANHO_PADRAO = 15;

    /** Página pedida; nula ou negativa vale a primeira (0). */
    @JsonIgnore
    public int paginaEfetiva() {
        return pagina != null && pagina > 0 ? pagina : 0;
    }

    /** Tamanho pedido; nulo, zero ou negativo vale {@link #TAMANHO_PADRAO}. */
    @JsonIgnore
    public int tamanhoEfetivo() {
        return tamanho != null && tamanho > 0 ? tamanho : TAMANHO_PADRAO;
    }

    /** Nulo equivale a {@code false}. */
    @JsonIgnore
    public boolean isSomenteMinhas() {
        return Boolean.TRUE.equals(somenteMinhas);
    }

    /** Nulo equivale a {@code false}. */
    @JsonIgnore
    public boolean isDescendente() {
        return Boolean.TRUE.equals(descendente);
    }
}
