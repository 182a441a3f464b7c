/*
 * Carries one demanda history entry for integration as a Lombok @Data bean. Every field is a
 * wrapper or object type, so any field left unset stays null and Jackson omits it from the JSON.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DemandaHistoricoIntegracaoDTO implements Serializable {
  private static final long serialVersionUID = -7719160443027780611L;

  private Integer sequencia;
  @DataHoraIntegracao
  private LocalDateTime datHorHistorico;
  private Integer idUsuarioHistorico;
  private String responsavel;
  private String descricao;
  private String descricaoHtml;
  private Integer seqHistoricoOrigem;
  /**
   * Because tipoAcesso and anonimo are Character and Boolean rather than primitives, they can be
   * absent. An absent value is then dropped from the JSON instead of being sent as a default such
   * as false.
   */
  private Character tipoAcesso;
  private Boolean anonimo;
  private Integer origem;
  @DataHoraIntegracao
  private LocalDateTime datHorCadastro;
  @DataHoraIntegracao
  private LocalDateTime datHorAlteracao;
}
