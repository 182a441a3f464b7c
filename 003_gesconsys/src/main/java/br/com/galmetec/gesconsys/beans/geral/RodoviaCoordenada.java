/*
 * Maps one stored point of a road's coordinate list (table rodovia_coordenada) as a JPA entity
 * keyed by the embedded pair in RodoviaCoordenadaPK. Lombok generates accessors, equals/hashCode
 * and toString over every field, and the four audit fields are left out of Jackson JSON output.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "rodovia_coordenada")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RodoviaCoordenada implements Serializable {

  private static final long serialVersionUID = -3388046116652322157L;

  /**
   * Created eagerly so callers can set the key parts through getId() on a new instance before it
   * is persisted.
   */
  @EmbeddedId
  private RodoviaCoordenadaPK id = new RodoviaCoordenadaPK();

  @Column(name = "nro_faixa", length = 10)
  private String faixa;

  @Column(name = "ind_sentido", length = 1)
  private String sentido;

  /**
   * Six decimal places of latitude and longitude; precision 10 leaves four integer digits.
   */
  @Column(name = "nro_latitude", precision = 10, scale = 6, nullable = false)
  private BigDecimal latitude;

  @Column(name = "nro_longitude", precision = 10, scale = 6, nullable = false)
  private BigDecimal longitude;

  @Column(name = "nro_km", precision = 10, scale = 3, nullable = false)
  private BigDecimal kilometro;

  @Column(name = "dat_hor_cadastro", nullable = false)
  @JsonIgnore
  private LocalDateTime datHorCadastro;

  @Column(name = "oid_usuario_ins", nullable = false)
  @JsonIgnore
  private Integer idUsuarioIns;

  @Column(name = "dat_hor_alteracao")
  @JsonIgnore
  private LocalDateTime datHorAlteracao;

  @Column(name = "oid_usuario_upd")
  @JsonIgnore
  private Integer idUsuarioUpd;

}
