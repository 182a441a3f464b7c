/*
 * Holds one checked row: its demanda, error and warning messages and two demandante strings; only
 * errors decide validity.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.shared.Demanda;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LinhaFaixaDominioVO {

  private Demanda demanda;

  private List<String> erros = new ArrayList<>();

  private List<String> avisos = new ArrayList<>();

  private String demandanteNaoEncontrado;

  private String demandanteEmail;

  public void addErro(String erro) {
    // Null or blank text is dropped, so it never makes the row invalid.
    if (erro != null && !erro.trim().isEmpty()) {
      erros.add(erro);
    }
  }

  public void addAviso(String aviso) {
    if (aviso != null && !aviso.trim().isEmpty()) {
      avisos.add(aviso);
    }
  }

  public boolean isValida() {
    return erros.isEmpty();
  }
}
