/*
 * Maps one row of prioridade_pleito as a JPA entity tied to a company through idEmpresa, with
 * Lombok-generated accessors and value methods. Its ids come from the same seq_table as other
 * entities, under a key of its own.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Entity
@Table(name = "prioridade_pleito")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PrioridadePleito implements Serializable {

	private static final long serialVersionUID = -1902552464472599389L;

	/**
	 * Ids are drawn from the seq_table row keyed "prioridadePleito.id", one value per insert since
	 * allocationSize is 1.
	 */
	@Id
	@Column(name = "oid_prioridade", nullable = false)
	@TableGenerator(name = "priorPleSeq", table = "seq_table", 
	pkColumnName = "oid_sequencia", pkColumnValue = "prioridadePleito.id", valueColumnName = "nro_sequencia", 
	initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "priorPleSeq")
	Integer id;

	@Column(name = "oid_empresa", nullable = false)
	Integer idEmpresa;

    @Column(name = "des_prioridade", length = 50, nullable = false)
	String descricao;

	@Column(name = "val_nota", precision = 5, scale = 2)
	BigDecimal nota;

	/**
	 * The creation timestamp and idUsuarioIns below are left out of UPDATE statements. Once the
	 * row is inserted, later changes to these two fields are never written.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	Integer idUsuarioUpd;

}
