/*
 * JPA entity for table carater_condicionante, holding a required description and insert and update
 * audit fields, with Lombok supplying accessors, equals and hashCode.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "carater_condicionante")
public class CaraterCondicionante implements Serializable {
   
	private static final long serialVersionUID = 5557944130037978018L;
	
	@Id
	@TableGenerator(name = "caraterSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "carater_condicionante.oid_carater_cond", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "caraterSeq")
	@Column(name = "oid_carater_cond", unique = true, nullable = false, updatable = false)
	private Integer 		id;
	
	/**
	 * Descriptions are required and limited to 50 characters by the column mapping.
	 */
	@Column(name = "des_carater_cond", nullable = false, length = 50)
	private String 			descricao;
	
	/**
	 * Creation timestamp and user are required and left out of UPDATE statements, so they must be
	 * set before the first persist.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime 	datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer 		idUsuarioIns;
	
	/**
	 * Alteration fields are nullable, so a row that was never edited can leave them empty.
	 */
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime 	datHorAlteracao;
	
	@Column(name = "oid_usuario_upd")
	private Integer 		idUsuarioUpd;

}
