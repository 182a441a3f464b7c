/*
 * JPA entity for one row of pleito_caracteristica, keyed by an embedded composite id and holding
 * budget and approved amounts, TIR and VPL values, a status flag and insert/update audit columns.
 * Three many-to-one associations reuse key columns as read-only joins, so writes go only through
 * the id and the scalar fields. Lombok generates accessors, equals, hashCode and toString, with
 * every association excluded from the last three.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "pleito_caracteristica")
public class CaracteristicaPleito implements Serializable {

	private static final long serialVersionUID = -1846646934239113832L;


	@EmbeddedId
	private CaracteristicaPleitoPK id = new CaracteristicaPleitoPK();

	/**
	 * This is the writable copy of oid_indice. The indiceReajuste join reads the same column
	 * read-only, so changing the index means setting this field.
	 */
	@Column(name = "oid_indice")
	private Integer idIndice;

	@Column(name = "oid_tipo_fluxo")
	private Integer idTipoFluxoCaixa;

	@Column(name = "val_orcamento", precision = 12, scale = 2)
	private BigDecimal orcamento;

	@Column(name = "val_aprovado", precision = 12, scale = 2)
	private BigDecimal aprovado;

	@Column(name = "val_tir", precision = 12, scale = 2)
	private BigDecimal valTir;
	
	@Column(name = "val_vpl", precision = 12, scale = 2)
	private BigDecimal valVpl;

	/**
	 * Single-character code; length 1 caps the schema column at one character.
	 */
	@Column(name = "ind_status", length = 1)
	private Character status;
	
	@Column(name = "oid_anexo")
	private Integer idAnexo;
	
	/**
	 * Required at schema level, so a null value fails on insert.
	 */
	@Column(name = "dat_caracteristica", nullable = false)
	private LocalDate dataCaracteristica;	

	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne
	@JoinColumns({
			// Joins on the same three columns used by the key, read-only, so the base is resolved
			// from the key values.
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
			@JoinColumn(name = "seq_caracteristica", referencedColumnName = "seq_caracteristica", insertable = false, updatable = false),	
	})
	private CaracteristicaPleitoBase base;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY,cascade = CascadeType.MERGE )
	@JoinColumns({
			@JoinColumn(name = "oid_indice", referencedColumnName = "oid_indice", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
			})
	
	private IndiceReajuste indiceReajuste;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false) 
			})
	private Pleito pleito;
	
	/**
	 * Not persisted or loaded by JPA; it stays null until code sets it.
	 */
	@Transient
	private List<CaracteristicaCronograma> cronograma;

}
