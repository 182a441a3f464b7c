package br.com.galmetec.gesconsys.business.helper;

import java.time.LocalDate;

public class ContratoHelper {

  /**
   * Extrair o ano do inicio do contrato informado ou o ano atual caso não tenha sido informado.
   *
   * @param datInicioContrato {@link LocalDate}
   * @return {@link Integer}
   */
  public static Integer extractAnoInicioContrato(LocalDate datInicioContrato) {
    /*
     * Sem data informada, usa a data atual.
     */
    if (datInicioContrato == null) {
      // LocalDate.now() uses the system default time zone, so around New Year the year follows the
      // server clock.
      datInicioContrato = LocalDate.now();
    }

    return datInicioContrato.getYear();
  }

}
