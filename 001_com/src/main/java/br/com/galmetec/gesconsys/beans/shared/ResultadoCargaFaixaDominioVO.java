package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Resultado da carga da faixa de dominio: demanda gerada e avisos.
 */
@Data
public class ResultadoCargaFaixaDominioVO implements Serializable {

  private static final long serialVersionUID = 1L;

  private Demanda demanda;
  private List<String> avisos = new ArrayList<>();

  /**
   * Null or blank warnings are discarded, so avisos only holds text with non-space content.
   */
  public void addAviso(String aviso) {
    if (aviso != null && !aviso.trim().isEmpty()) {
      avisos.add(aviso);
    }
  }
}
