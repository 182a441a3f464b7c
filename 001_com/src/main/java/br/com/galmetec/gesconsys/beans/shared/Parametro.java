/*
 * JPA entity for the parametro_ensaio table in the lab schema, holding a context, reference,
 * description, type, display order and optional formula. Its id comes from a shared sequence table
 * rather than from the database column itself. The audit fields are kept out of JSON output, so
 * serialized instances expose only the descriptive fields.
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

/**
 * The persistent class for the parametro_ensaio database table.
 * 
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "parametro_ensaio", schema = "lab")
public class Parametro implements Serializable {
	private static final long serialVersionUID = -8341561522902482242L;

	/**
	 * Each insert reads and increments the seq_table row whose oid_sequencia is
	 * "parametro.oid_parametro". With allocationSize 1, ids are not cached, so every new entity
	 * costs one sequence-table update, and initialValue 1 seeds a missing row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "parmSeq")
	@TableGenerator(name = "parmSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "parametro.oid_parametro", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@Column(name = "oid_parametro", nullable = false)
	private Integer id;

	/**
	 * Length 40 is the column size used for schema generation and validation; longer values are
	 * limited by the database, not by this class.
	 */
	@Column(name = "des_contexto", length = 40, nullable = false)
	private String contexto;

	@Column(name = "des_referencia", length = 40, nullable = false)
	private String referencia;

	@Column(name = "des_descricao", length = 80, nullable = false)
	private String descricao;

	@Column(name = "ind_tipo", nullable = false)
	private Integer tipo;

	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;

	@Column(name = "des_formula", length = 100)
	private String formula;

	/**
	 * Hidden from Jackson JSON output along with the other audit fields, so clients neither see
	 * nor send them through serialization.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
}
