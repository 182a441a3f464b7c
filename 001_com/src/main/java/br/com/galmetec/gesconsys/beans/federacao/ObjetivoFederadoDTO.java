package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Objetivo (finalidade) normalizado para a federação; {@code pagamento} "S" exige comprovantes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ObjetivoFederadoDTO(
        Integer id,
        String descricao,
        String descricaoDetalhada,
        String pagamento) {

    /** Pagamento "S" (sem distinguir caixa) exige comprovantes; qualquer outro valor, ou nulo, não exige. */
    public boolean exigePagamento() {
        return "S".equalsIgnoreCase(pagamento);
    }
}
