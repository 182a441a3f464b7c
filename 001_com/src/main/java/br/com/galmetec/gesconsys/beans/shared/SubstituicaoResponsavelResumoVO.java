/*
 * Holds three record counts for a substitution summary; getTotal adds correspondences, obligation
 * headers and entries, and isVazio is true only when that sum is zero.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;

import lombok.Data;

/**
 * Resumo dos registros atualizados pela substituicao de responsavel.
 */
@Data
public class SubstituicaoResponsavelResumoVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private long qtdCorrespondencias;
  private long qtdObrigacoesCabecalho;
  private long qtdLancamentos;

  public long getTotal() {
    return qtdCorrespondencias + qtdObrigacoesCabecalho + qtdLancamentos;
  }

  public boolean isVazio() {
    return getTotal() == 0L;
  }
}
