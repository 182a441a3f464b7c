package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.List;

/**
 * Bloco financeiro de um registro federado, com os comprovantes de pagamento.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FinanceiroFederadoDTO(
        BigDecimal valorDemanda,
        BigDecimal valorAdicional,
        Integer isentoPagamento,
        List<AnexoFederadoDTO> comprovantes) {
}
