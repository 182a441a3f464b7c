package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Detalhe de uma faixa de domínio (ou demanda) federada. {@code encerrada} e {@code cancelada} ficam nulos
 * quando não é possível decidir.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FaixaDominioFederadaDTO(
        String handle,
        Integer versao,
        Integer versaoAtual,
        String nroProtocolo,
        String titulo,
        LocalDateTime datHorSolicitacao,
        ObjetivoFederadoDTO objetivo,
        ItemComboDTO tipo,
        ItemComboDTO area,
        StatusFederadoDTO status,
        Integer idTrechoCidade,
        ItemComboDTO cidade,
        ItemComboDTO rodovia,
        ItemComboDTO trecho,
        BigDecimal kmInicial,
        BigDecimal kmFinal,
        String faixa,
        Character sentido,
        String numeroTermoAutorizativo,
        ItemComboDTO usuarioDemandante,
        RequerenteFederadoDTO requerente,
        Integer diasPrazo,
        Integer tipoPrazo,
        Integer prazoDemanda,
        String observacoes,
        String justificativa,
        LocalDateTime datHorEncerramento,
        ItemComboDTO areaEmpresa,
        ItemComboDTO responsavelArea,
        LocalizacaoFederadaDTO localizacao,
        MatrizGutFederadaDTO matrizGut,
        FinanceiroFederadoDTO financeiro,
        BigDecimal indicePriorizaMunic,
        BigDecimal indicePriorizaTrafego,
        BigDecimal indicePriorizaAcidente,
        BigDecimal indicePriorizacaoGlobal,
        Boolean encerrada,
        Boolean cancelada,
        LocalDateTime datHorAlteracao) {
}
