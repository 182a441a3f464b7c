/*
 * Holds the fields of an integration record as a mutable bean with getters and setters, fit for
 * JSON binding by property name. The date-time is kept as text, so no format is checked or parsed
 * here.
 */
package br.com.galmetec.gesconsys.rest.beans;

public class IntegracaoJson {

  private String cnpjEmpresa;
  private Integer idRealizado;
  private String chaveIntegracao;
  private String datHorIntegracao;

  public String getCnpjEmpresa() {
    return cnpjEmpresa;
  }

  public void setCnpjEmpresa(String cnpjEmpresa) {
    this.cnpjEmpresa = cnpjEmpresa;
  }

  public Integer getIdRealizado() {
    return idRealizado;
  }

  public void setIdRealizado(Integer idRealizado) {
    this.idRealizado = idRealizado;
  }

  public String getChaveIntegracao() {
    return chaveIntegracao;
  }

  public void setChaveIntegracao(String chaveIntegracao) {
    this.chaveIntegracao = chaveIntegracao;
  }

  public String getDatHorIntegracao() {
    return datHorIntegracao;
  }

  public void setDatHorIntegracao(String datHorIntegracao) {
    this.datHorIntegracao = datHorIntegracao;
  }

}
