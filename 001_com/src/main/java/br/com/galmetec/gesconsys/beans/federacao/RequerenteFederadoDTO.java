package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Dados do requerente de um registro federado.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RequerenteFederadoDTO(
        String tipoRequerente,
        String nome,
        String cpf,
        String cnpj,
        Character indAberturaOutraParte,
        Integer aceitePagamento) {
}
