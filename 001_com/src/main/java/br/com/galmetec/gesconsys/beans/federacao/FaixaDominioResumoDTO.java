package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Linha da listagem federada de faixas de domínio e demandas.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FaixaDominioResumoDTO(
        String handle,
        Integer versao,
        Integer versaoAtual,
        String nroProtocolo,
        String titulo,
        LocalDateTime datHorSolicitacao,
        ItemComboDTO objetivo,
        ItemComboDTO tipo,
        ItemComboDTO area,
        StatusFederadoDTO status,
        ItemComboDTO cidade,
        ItemComboDTO rodovia,
        ItemComboDTO trecho,
        BigDecimal kmInicial,
        BigDecimal kmFinal,
        String requerente,
        ItemComboDTO areaEmpresa,
        ItemComboDTO responsavelArea,
        ItemComboDTO usuarioDemandante,
        LocalDateTime datHorEncerramento,
        Integer prazoDemanda,
        Boolean encerrada) {
}
