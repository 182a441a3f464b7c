/*
 * Carries one demanda relationship record as a Lombok @Data bean, with nulls left out of Jackson
 * output.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DemandaRelacionamentoIntegracaoDTO implements Serializable {
  private static final long serialVersionUID = 8820550243315544963L;

  private Integer sequencia;
  private Integer idCorrespondencia;
  private String nroDocumento;
  private String assunto;
  @DataIntegracao
  private LocalDate datElaboracao;
  private Integer idArea;
  private String area;
  private Integer idTipo;
  private String tipo;
  private Integer status;
  private String statusDescricao;
  @DataHoraIntegracao
  private LocalDateTime datHorCadastro;
}
