/*
 * Holds load options that fromParams parses from three request strings: a historical flag,
 * duplicate handling (IGNORAR by default) and an optional demandante-creation override that falls
 * back on the historical flag when absent.
 */
package br.com.galmetec.gesconsys.beans.shared;

import java.io.Serializable;

import lombok.Data;

/**
 * Opcoes da carga da faixa de dominio.
 */
@Data
public class OpcoesCargaFaixaDominio implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean cargaHistorica;
  private TipoDuplicidadeCarga duplicidade = TipoDuplicidadeCarga.IGNORAR;

  /** Quando nulo, cargas historicas nao criam demandante automaticamente. */
  private Boolean criarDemandante;

  public boolean isCriarDemandante() {
    // An explicit setting wins; otherwise creation is the inverse of cargaHistorica, so with no
    // override a historical load gives false and a normal load gives true.
    if (criarDemandante != null) {
      return criarDemandante;
    }
    return !cargaHistorica;
  }

  public static OpcoesCargaFaixaDominio fromParams(String cargaHistorica,
      String duplicidade, String criarDemandante) {
    OpcoesCargaFaixaDominio opcoes = new OpcoesCargaFaixaDominio();
    opcoes.setCargaHistorica(isVerdadeiro(cargaHistorica));
    opcoes.setDuplicidade(TipoDuplicidadeCarga.fromParam(duplicidade));
    opcoes.setCriarDemandante(booleanOuNulo(criarDemandante));
    return opcoes;
  }

  private static boolean isVerdadeiro(String value) {
    if (value == null) {
      return false;
    }
    String txt = value.trim();
    // Only "true", "1" and "sim" count, trimmed and case-insensitive; null or any other text gives
    // false.
    return txt.equalsIgnoreCase("true") || txt.equals("1")
        || txt.equalsIgnoreCase("sim");
  }

  private static Boolean booleanOuNulo(String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    String txt = value.trim();
    if (txt.equalsIgnoreCase("true") || txt.equals("1")
        || txt.equalsIgnoreCase("sim") || txt.equalsIgnoreCase("s")) {
      return Boolean.TRUE;
    }
    if (txt.equalsIgnoreCase("false") || txt.equals("0")
        || txt.equalsIgnoreCase("nao") || txt.equalsIgnoreCase("n\u00e3o")
        || txt.equalsIgnoreCase("n")) {
      return Boolean.FALSE;
    }
    // Unrecognised text such as "talvez" yields null, which leaves isCriarDemandante to fall back
    // on cargaHistorica.
    return null;
  }
}
