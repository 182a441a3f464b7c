/*
 * Builds an immutable response record from one obligation entry. from() reads company, obligation
 * and sequence from the composite key and copies the company's sigla and the obligation's name and
 * description behind null checks. It passes the entry's dates, deadline, priority, status code and
 * its two status descriptions, linked correspondence and delivery responsible unchanged.
 */
package br.com.galmetec.gesconsys.dto;

import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Flat view of an ObrigacaoLancamento with its composite key split and the obligation's name and
 * description copied.
 */
public record ObrigacaoLancamentoDTO(Integer idEmpresa, String siglaEmpresa, Integer idObrigacao, Integer sequencia,
                                     String nome, String descricao, LocalDate datObrigacao, LocalDate datExecucao,
                                     LocalDateTime datEncerramento, Integer prazo, Integer prioridade,
                                     Integer status, String statusDesc, String statusPrazoDesc,
                                     Integer idCorrespondencia, Integer idResponsavelEntrega) {

    /**
     * lancamento and its key must not be null. A missing company or obligation leaves its fields
     * null.
     */
    public static ObrigacaoLancamentoDTO from(ObrigacaoLancamento lancamento) {
        // Each optional association is tested once per field. For example, an entry with key (3,
        // 10, 2) and no obligation loaded yields idObrigacao 10 but null nome and descricao, while
        // a missing company leaves only siglaEmpresa null, since idEmpresa comes from the key.
        return new ObrigacaoLancamentoDTO(
                lancamento.getId().getIdEmpresa(),
                lancamento.getEmpresa() != null ? lancamento.getEmpresa().getSigla() : null,
                lancamento.getId().getIdObrigacao(),
                lancamento.getId().getSequencia(),
                lancamento.getObrigacao() != null ? lancamento.getObrigacao().getNome() : null,
                lancamento.getObrigacao() != null ? lancamento.getObrigacao().getDescricao() : null,
                lancamento.getDatObrigacao(),
                lancamento.getDatExecucao(),
                lancamento.getDatEncerramento(),
                lancamento.getPrazo(),
                lancamento.getPrioridade(),
                lancamento.getStatus(),
                lancamento.getStatusDesc(),
                lancamento.getStatusPrazoDesc(),
                lancamento.getIdCorrespondencia(),
                lancamento.getIdResponsavelEntrega());
    }
}
