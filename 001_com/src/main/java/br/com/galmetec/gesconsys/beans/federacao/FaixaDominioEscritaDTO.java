package br.com.galmetec.gesconsys.beans.federacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Corpo (JSON) de abertura/edição de faixa de domínio ou demanda federada. {@code versaoBase} e
 * {@code datHorAlteracaoBase} são o estado carregado pelo consumidor (concorrência otimista; nulos desligam a
 * checagem). O demandante vai por {@code idDemandante} ou, na falta dele, por {@code loginDemandante}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FaixaDominioEscritaDTO(
        Integer versaoBase,
        LocalDateTime datHorAlteracaoBase,
        String titulo,
        Integer idObjetivo,
        Integer idTipo,
        Integer idAreaDemanda,
        Integer idCidade,
        Integer idRodovia,
        Integer idTrecho,
        BigDecimal kmInicial,
        BigDecimal kmFinal,
        String faixa,
        Character sentido,
        String numeroTermoAutorizativo,
        String loginDemandante,
        Integer idDemandante,
        String tipoRequerente,
        String requerente,
        String cpfRequerente,
        String cnpjRequerente,
        Integer diasPrazo,
        Integer tipoPrazo,
        Integer prazoDemanda,
        String observacoes,
        Integer status,
        Integer idAreaEmpresa,
        Integer idResponsavelArea,
        String local,
        String nomenclaturaAlca,
        BigDecimal latitudeInicial,
        BigDecimal latitudeFinal,
        BigDecimal longitudeInicial,
        BigDecimal longitudeFinal,
        Integer gravidade,
        Integer urgencia,
        Integer tendencia,
        Integer inovacao,
        BigDecimal valorDemanda,
        BigDecimal valorAdicional,
        Integer isentoPagamento) {
}
