/*
 * Holds the data of a created credential as a mutable bean. Lombok's @Data generates its getters,
 * setters, equals, hashCode and toString, and Jackson leaves out any null field when writing JSON.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CredencialCriadaDTO implements Serializable {
  /**
   * The fixed serialVersionUID keeps Java serialization compatible across recompiles; if it is
   * changed, data serialized earlier fails to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = -8087163372881245430L;

  private Integer id;
  private Integer idEmpresa;
  private String descricao;
  private String chavePublica;
  private String chave;

  @DataHoraIntegracao
  private LocalDateTime datHorExpiracao;
}
