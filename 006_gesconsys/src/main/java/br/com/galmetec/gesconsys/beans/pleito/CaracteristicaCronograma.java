/*
 * JPA entity for one row of table pleito_caract_cronograma: a two-decimal value under an embedded
 * composite key, with insert and update audit columns. Two many-to-one associations read the key
 * columns to reach the owning CaracteristicaPleito and RevisaoPleito, but they never write those
 * columns.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString take every non-static field except the two associations,
 * so they do not read caracteristica and revisao.
 */
@Entity
@Getter
@Setter
@Table(name = "pleito_caract_cronograma")
@EqualsAndHashCode(exclude = {"caracteristica", "revisao"})
@ToString(exclude = {"caracteristica", "revisao"})
public class CaracteristicaCronograma implements Serializable {

	private static final long serialVersionUID = -1268644287793579088L;

    // Created eagerly so a new entity never has a null key and its fields can be set right after
    // construction.
    @EmbeddedId
    private CaracteristicaCronogramaPK id = new CaracteristicaCronogramaPK();
    
    // Precision 12 with scale 2 leaves ten integer digits, so the largest value is 9999999999.99;
    // null is allowed.
    @Column(name = "val_caracteristica", precision = 12, scale = 2)
    private BigDecimal valor;
    
    // Not nullable and not filled in here, so it and idUsuarioIns must be set before persisting.
    @Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;
	
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	// With insertable and updatable false, assigning caracteristica does not change these four
	// columns.
	@ManyToOne
    @JoinColumns({
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
        @JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
        @JoinColumn(name = "nro_revisao", referencedColumnName = "nro_revisao", insertable = false, updatable = false),
        @JoinColumn(name = "seq_caracteristica", referencedColumnName = "seq_caracteristica", insertable = false, updatable = false) })
	private CaracteristicaPleito caracteristica;
	
	// Joins on the first three of the same columns, so the row's revision is fixed by its company,
	// pleito and revision number.
	@ManyToOne
    @JoinColumns({
        @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
        @JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
        @JoinColumn(name = "nro_revisao", referencedColumnName = "nro_revisao", insertable = false, updatable = false) })
    private RevisaoPleito revisao;
}
