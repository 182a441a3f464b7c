package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Corpo (JSON) do login em {@code /auth} da federação.
 *
 * <p>A {@code senha} <strong>não deve ser logada</strong>: o {@link #toString()} mascara esse campo.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CredenciaisFederacaoDTO(
        String usuario,
        String senha) {

    @Override
    public String toString() {
        return "CredenciaisFederacaoDTO[usuario=" + usuario + ", senha=***]";
    }
}
