/*
 * Holds two record counts for a propagation summary; getTotal adds them, and isVazio is true only
 * when their sum is zero.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;

import lombok.Data;

/**
 * Resumo da propagacao de responsavel e area.
 */
@Data
public class PropagacaoResponsavelAreaResumoVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private long qtdCorrespondencias;
  private long qtdObrigacoes;

  public long getTotal() {
    return qtdCorrespondencias + qtdObrigacoes;
  }

  public boolean isVazio() {
    return getTotal() == 0L;
  }
}
