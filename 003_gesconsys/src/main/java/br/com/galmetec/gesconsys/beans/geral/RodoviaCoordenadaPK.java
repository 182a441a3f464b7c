/*
 * Composite primary key for a road coordinate: the road id plus a sequence number, so one road can
 * hold many coordinates. Lombok equality over both fields lets JPA compare keys.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class RodoviaCoordenadaPK implements Serializable {

  private static final long serialVersionUID = -2207598791258833930L;

  @Column(name = "oid_rodovia", nullable = false)
  private Integer idRodovia;

  @Column(name = "seq_coordenada", nullable = false)
  private Integer sequencia;

}
