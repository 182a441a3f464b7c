/*
 * Groups a list of demand DTOs with a count, a more-results flag and a cursor string. Null fields
 * are dropped when Jackson serializes it.
 */
package br.com.galmetec.gesconsys.beans.integracao.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Lote de DTOs de demandas.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoteDemandasIntegracaoDTO implements Serializable {

  private static final long serialVersionUID = -2410069912286354981L;

  /**
   * Starts as an empty list, so a new lot serializes lote as [] instead of omitting it. Calling
   * the setter with null removes it.
   */
  List<DemandaIntegracaoDTO> lote = new ArrayList<>();

  /**
   * Nothing here keeps this count equal to the size of lote; callers must set both.
   */
  Integer quantidade;

  Boolean temMais;

  String proximoCursor;

}
