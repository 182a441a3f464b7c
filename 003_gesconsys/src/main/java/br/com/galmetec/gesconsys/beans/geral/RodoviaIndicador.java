/*
 * Maps one indicator record for a stretch of road between two kilometre marks (table
 * rodovia_indicador), with a type, optional subtype and direction, and a quantity. The road
 * appears twice: as the writable column idRodovia and as a read-only lazy Rodovia association on
 * the same column, so inserts and updates take the road only from idRodovia. Lombok builds
 * accessors, equals/hashCode and toString, and the association is excluded from all three.
 */
package br.com.galmetec.gesconsys.beans.geral;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "rodovia_indicador")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class RodoviaIndicador implements Serializable {

  private static final long serialVersionUID = -8755081398776630813L;

  /**
   * Ids come from the seq_table row keyed by rodoviaIndicador.oid_indicador; allocationSize 1
   * means each insert reads and bumps that row by one, starting at 1, with no cached block of ids.
   */
  @Id
  @TableGenerator(
      name = "rdvIndSeq",
      table = "seq_table",
      pkColumnName = "oid_sequencia",
      pkColumnValue = "rodoviaIndicador.oid_indicador",
      valueColumnName = "nro_sequencia",
      initialValue = 1,
      allocationSize = 1)
  @GeneratedValue(
      strategy = GenerationType.TABLE,
      generator = "rdvIndSeq")
  @Column(name = "oid_indicador", nullable = false)
  private Integer id;

  @Column(name = "oid_rodovia", nullable = false)
  private Integer idRodovia;

  @Column(name = "ind_tipo", length = 4, nullable = false)
  private String tipo;

  @Column(name = "ind_subtipo", length = 3)
  private String subTipo;

  @Column(name = "ind_sentido", length = 1)
  private Character sentido;

  @Column(name = "nro_km_inicial", precision = 10, scale = 3, nullable = false)
  private BigDecimal kmInicial;

  @Column(name = "nro_km_final", precision = 10, scale = 3, nullable = false)
  private BigDecimal kmFinal;

  @Column(name = "qtd_indicador", precision = 10, scale = 2, nullable = false)
  private BigDecimal quantidade;

  /**
   * Creation audit values are written on insert only; updatable = false keeps later updates from
   * overwriting them.
   */
  @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
  @JsonIgnore
  private LocalDateTime datHorCadastro;

  @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
  private Integer idUsuarioIns;

  @Column(name = "dat_hor_alteracao")
  @JsonIgnore
  private LocalDateTime datHorAlteracao;

  @Column(name = "oid_usuario_upd")
  private Integer idUsuarioUpd;
  
  /**
   * Excluded from equals, hashCode and toString so those calls do not trigger a lazy load of the
   * road.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "oid_rodovia", referencedColumnName = "oid_rodovia", insertable = false, updatable = false)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private Rodovia rodovia;

}
