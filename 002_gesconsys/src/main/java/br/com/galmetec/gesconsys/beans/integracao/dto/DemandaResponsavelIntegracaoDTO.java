/*
 * Carries one responsible-party entry of a demand for integration: area and person ids with names,
 * an order, a deadline, a note and two timestamps. Lombok generates the accessors, equals,
 * hashCode and toString. Jackson leaves null fields out of the JSON.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * DTO com dados dos responsáveis de uma demanda.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DemandaResponsavelIntegracaoDTO implements Serializable {

  private static final long serialVersionUID = 3521290348841117745L;

  /**
   * All numeric fields are Integer wrappers, so an unset value stays null and is omitted from the
   * output rather than written as 0.
   */
  Integer sequencia;

  Integer ordem;

  Integer idArea;

  String area;

  Integer idResponsavel;

  String responsavel;

  Integer prazo;

  String observacao;

  @DataHoraIntegracao
  LocalDateTime datHorCadastro;

  @DataHoraIntegracao
  LocalDateTime datHorAlteracao;

}
