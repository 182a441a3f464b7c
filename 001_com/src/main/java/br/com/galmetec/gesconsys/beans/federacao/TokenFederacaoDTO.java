package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Token de federação.
 *
 * <p>O {@code token} <strong>não deve ser logado</strong>: o {@link #toString()}
 * mascara esse campo.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenFederacaoDTO(
        String token,
        LocalDateTime expiraEm,
        List<String> siglas,
        List<String> escopos) {

    /**
     * Null lists become empty immutable lists, so callers and toString never see null.
     */
    public TokenFederacaoDTO {
        if (siglas == null) {
            siglas = List.of();
        }
        if (escopos == null) {
            escopos = List.of();
        }
    }

    /**
     * Replaces the record default, which would print the token in plain text.
     */
    @Override
    public String toString() {
        return "TokenFederacaoDTO[token=***, expiraEm=" + expiraEm
                + ", siglas=" + siglas + ", escopos=" + escopos + "]";
    }
}
