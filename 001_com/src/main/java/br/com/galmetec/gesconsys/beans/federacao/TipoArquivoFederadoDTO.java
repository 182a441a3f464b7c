package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tipo de anexo normalizado para a federação. Indica se é obrigatório.
 *
 * <p>O {@link JsonProperty} explícito mantém a chave {@code "obrigatorio"} ligada ao
 * valor inteiro, enquanto o booleano {@code isObrigatorio()} fica fora do JSON.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TipoArquivoFederadoDTO(
        Integer sequencia,
        Integer ordem,
        String nomeArquivo,
        Integer tipoArquivo,
        @JsonProperty("obrigatorio") Integer obrigatorio,
        Integer tamanhoMaximoUpload) {

    /** Lógica de negócio; não serializada. */
    @JsonIgnore
    public boolean isObrigatorio() {
        // Only 1 means mandatory; null or any other value reads as optional.
        return obrigatorio != null && obrigatorio == 1;
    }

    /**
     * Serializes the raw integer, null included, rather than the derived boolean.
     */
    @JsonProperty("obrigatorio")
    public Integer obrigatorio() {
        return obrigatorio;
    }
}
