/*
 * JPA entity for the tipo_obra table, holding a description plus audit columns for who created or
 * last changed each row and when; Lombok generates the accessors, toString, equals and hashCode.
 */
package br.com.galmetec.gesconsys.beans.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString @EqualsAndHashCode

@Entity
@Table(name = "tipo_obra")
public class TipoObra implements Serializable {

	private static final long serialVersionUID = -7471139726864591793L;

	/**
	 * Each new id is taken from the seq_table row keyed "tipoObra.oid_tipo_obra", starting at 1;
	 * allocationSize 1 means every insert reads and increments that row instead of caching a block
	 * of ids.
	 */
	@Id
	@TableGenerator(name = "tipoObraSeq", table = "seq_table", pkColumnName = "oid_sequencia",
			pkColumnValue = "tipoObra.oid_tipo_obra", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "tipoObraSeq")
	@Column(name = "oid_tipo_obra", nullable = false)
	private Integer id;

	@Column(name = "des_tipo_obra", length = 50, nullable = false)
	private String descricao;

	/**
	 * Left out of JSON; updatable = false keeps the insert-time value, since UPDATE statements
	 * never write this column.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	/**
	 * Also insert-only, so it keeps the creating user even when the entity is merged with a
	 * different value.
	 */
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * Nullable because a row that was never edited has no change timestamp or user.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

}
